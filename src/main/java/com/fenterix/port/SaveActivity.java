/*
 * Runs a screen that either exports the live save to a folder picked with the system folder
 * picker, or finds a save on the phone and stages it for import. Import runs findSources, or
 * browse then chosen, on a worker thread. Either way candidate turns each folder with a system
 * file into a Source, and stage copies the picked one into save_import, writes "ready" and
 * relaunches. At the next start applyPending checks the staged files, assembles them in a scratch
 * folder, backs up the live save, copies the new one into place and deletes the staging. Export
 * runs doExport on a worker thread, which writes through dirs, child and copyOut. Both import
 * halves append to the log that record keeps in save_import.txt.
 */
package com.fenterix.port;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * IMPORT / EXPORT SAVE (Settings, System, Your game).
 *
 * Export writes a dated folder with the game's extra data under
 * sdmc/Nintendo 3DS/ZEROS/ZEROS/extdata/00000000/{id}/user, the layout Azahar and Citra use.
 *
 * Import stages the chosen save into a folder of its own and applyPending puts it in place
 * at the next start; the current save is backed up first.
 */
public class SaveActivity extends Activity
{
	/* The names of a save's files. */
	private static final String[] SAVE_FILES = Game.SAVE_FILES;
	/**
	 * Used twice as consecutive folder names under "Nintendo 3DS" when doExport builds the sdmc
	 * path.
	 */
	private static final String ZEROS = "00000000000000000000000000000000";
	/**
	 * Request code for the folder picker; onActivityResult ignores any result that carries a
	 * different code.
	 */
	private static final int PICK_FOLDER = 1;

	/* One save found on the phone: the folder that holds its files. */
	private static final class Source
	{
		/**
		 * The folder that holds the system file and its sibling save files, as found by candidate.
		 */
		File data;
		/**
		 * Chosen only by the system file's byte length through Game.bySystemSize; null when that
		 * length matches no game.
		 */
		Game.Profile game;
		Game.Profile named; /* whichever game the path itself names */
		/**
		 * Set by extFor only when data sits at extdata/00000000/<the game's id>/user; stage then
		 * copies this whole folder instead of the save files alone.
		 */
		File ext;           /* the whole extra data folder above data, when there is one */
		/**
		 * Counted from the system file only when game is known, otherwise 0, which drops the
		 * hunters part from the label.
		 */
		int hunters;
		/**
		 * The newest lastModified among the folder's save files; best uses it to prefer the most
		 * recent save.
		 */
		long time;
		String label;
		/**
		 * Reason from problem(); null is the only state in which stage copies anything.
		 */
		String problem;
	}

	/**
	 * Holds the action buttons and, on import, one row per found save; stage empties it once
	 * staging succeeds.
	 */
	private LinearLayout list;
	private TextView status;
	private Button exportButton;
	/**
	 * Written by doExport on the worker thread and read by the UI callback that follows it; stays
	 * empty until an export succeeds.
	 */
	private String exported = "";

	static File home( Context context )
	{
		return AppHome.home( context );
	}

	static File userDir( Context context )
	{
		return new File( home( context ), "user" );
	}

	/* The live data directory, under the active save folder. */
	static File saveDir( Context context, String title )
	{
		return SaveFolder.dataDir( SaveFolder.active( context ), title );
	}

	/* The title's extra data folder, under the active save folder. */
	static File extDir( Context context, String title )
	{
		return SaveFolder.extDir( SaveFolder.active( context ), title );
	}

	/* Where an import is staged until the next start applies it. */
	private static File importDir( Context context )
	{
		return new File( home( context ), "save_import" );
	}

	/* The import's log file. */
	private static File recordFile( Context context )
	{
		return new File( home( context ), "save_import.txt" );
	}

	/* true=fresh: starts the log over instead of appending to it. */
	static void record( Context context, boolean fresh, String line )
	{
		// Every entry also goes to logcat, so the trail survives even when the log file cannot be
		// written.
		Log.i( "MH3U", "save import: " + line );
		String now = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.ROOT ).format( new Date() );

		// FileOutputStream's append flag is the inverse of fresh, so chosen and stage start a new
		// log per attempt while later steps add to it.
		try ( FileOutputStream out = new FileOutputStream( recordFile( context ), !fresh ) )
		{
			out.write( ( now + " " + line + "\n" ).getBytes( StandardCharsets.UTF_8 ) );
		}
		catch ( IOException e )
		{
			// A failed write is only logged; callers carry on as if it had worked.
			Log.e( "MH3U", "save import record: " + e );
		}
	}

	/* Applies a staged import in place of the live save. Returns null when nothing was staged,
	 * otherwise the [title, text] to show the hunter, whether it worked or not. */
	static String[] applyPending( Context context )
	{
		// Staging holds, per title, <title>/extdata and an optional <title>/whole marker, plus
		// from.txt and the ready marker.
		File staging = importDir( context );

		// stage writes ready as its last file, so without it there is no finished import; nothing
		// is touched and null tells the caller to show nothing.
		if ( !new File( staging, "ready" ).exists() )
			return null;

		boolean es = Look.es();
		File live = SaveFolder.active( context );
		// Scratch folder inside staging where the new save is assembled; it is cleared first so a
		// leftover from an earlier run cannot mix in.
		File copy = new File( staging, "root" );
		String from = AppHome.read( new File( staging, "from.txt" ) );
		List<Game.Profile> games = new ArrayList<>();
		int hunters = 0;
		File backup = null;
		String problem = null;

		try
		{
			SaveFolder.deleteTree( copy );

			for ( String title : SaveFolder.TITLES )
			{
				String path = title + "/extdata";
				File source = new File( staging, path );
				File system = new File( source, "user/system" );
				Game.Profile game = SaveFolder.profile( title );

				if ( !system.isFile() )
					continue;

				// Any title whose staged system file is not exactly its profile's size aborts the
				// whole import before the live folder is touched; the message carries the size
				// found.
				if ( system.length() != game.systemSize )
					throw new IOException( et( es, "su archivo system no está entero (" + system.length() + " bytes)",
					                                               "its system file isn't whole (" + system.length() + " bytes)" ) );

				// The new save is built under copy in the same layout the live folder uses, so
				// copySave can lay one over the other.
				File extdata = SaveFolder.extDir( copy, title );
				SaveFolder.copyTree( source, extdata );

				/* When only the save's files were staged, the current extra data's other files
				 * are carried over so they are not lost. */
				String whole = title + "/whole";
				// The whole marker exists only when stage copied a complete extra data folder;
				// with the save files alone, the live folder's other files must be added here.
				if ( !new File( staging, whole ).exists() )
				{
					File[] stray = SaveFolder.dataDir( live, title ).listFiles( ( File f ) -> f.isFile() );

					if ( stray != null )
						for ( File file : stray )
						{
							String name = file.getName();

							// A live file is carried over only if it is not a save file,
							// SaveFolder.base gives null for it, it is not hidden or a
							// ".mh4u-copy" file, and the import has no file of that name.
							if ( !Arrays.asList( SAVE_FILES ).contains( name ) && SaveFolder.base( name ) == null
								&& !name.startsWith( "." ) && !name.endsWith( ".mh4u-copy" ) &&
								!new File( extdata, "user/" + name ).exists() )
							{
								SaveFolder.copyChecked( file, new File( extdata, "user/" + name ) );
								record( context, false, "the current extra data's " + name + " stays with it" );
							}
						}
				}

				// Hunters are summed over every imported title, so two titles with 2 and 1 hunters
				// report 3.
				hunters += Game.hunters( system );
				games.add( game );
			}

			// Reached when no title folder had a system file; treated like any other failure.
			if ( games.isEmpty() )
				throw new IOException( et( es, "no había nada preparado", "nothing was staged" ) );

			/* The current save is backed up before the new one goes in. */
			if ( SaveFolder.describe( live ).valid )
			{
				backup = SaveFolder.backup( context, live, "import" );
			}

			// The assembled save goes onto the live folder only after every check and the backup
			// have succeeded.
			SaveFolder.copySave( copy, live );

			record( context, false, "applied in " + live +
			                        ( backup != null ? ", the old save kept in " + backup : " (there was no save before)" ) );
		}
		catch ( IOException e )
		{
			// Any IOException above, from checks, copying or backup, ends here and selects the
			// failure dialog text.
			problem = e.getMessage();
			record( context, false, "NOT applied, the save stays as it was: " + problem );
		}

		// Both folders are deleted whatever the outcome, so a failed import is not retried at the
		// next start; the hunter has to pick the save again.
		SaveFolder.deleteTree( copy );
		SaveFolder.deleteTree( staging );

		if ( problem != null )
		{
			return new String[] {
				et( es, "NO SE IMPORTÓ LA PARTIDA", "THE SAVE WASN'T IMPORTED" ),
				et( es, "No se pudo traer la partida: ", "The save couldn't be brought in: " ) + problem + ".\n\n" +
				et( es, "Tu partida quedó como estaba. Puedes intentarlo otra vez en Ajustes, Sistema, Tu partida, Importar partida.",
				                "Your save is as it was. You can try again in Settings, System, Your game, Import save." ) };
		}

		// Empty for 0 hunters, " (1 hunter)" for 1, and " (3 hunters)" for 3, or the Spanish forms
		// when es is set.
		String people = hunters == 0 ? "" : es
			? ( hunters == 1 ? " (1 cazador)" : " (" + hunters + " cazadores)" )
			: ( hunters == 1 ? " (1 hunter)" : " (" + hunters + " hunters)" );
		StringBuilder whose = new StringBuilder();
		// Joins short names with " + ", so two imported titles read "A + B" and one reads just its
		// name.
		for ( Game.Profile game : games )
			whose.append( whose.length() > 0 ? " + " : "" ).append( game.shortName );

		/* When the imported save is not the running game's, say so. */
		Game.Profile named = SaveFolder.profile( SaveFolder.gameTitle( context ) );
		// Empty when the running game's title is among those imported; otherwise explains that the
		// running game's own save did not change.
		String otherGame = games.contains( named ) ? "" : es
			? " Es una partida de " + whose + ": el juego la usa cuando la app corre ese juego (la de " + named.shortName + " no cambió)."
			: " It is a " + whose + " save: the game uses it when the app runs that game (" + named.shortName + "'s didn't change).";
		String kept = backup == null ? "" : es
			? "\n\nLa partida que tenías quedó guardada en save_backups/" + backup.getName() + "."
			: "\n\nThe save you had is kept in save_backups/" + backup.getName() + ".";

		// Element 0 is the dialog title, element 1 the body: what came in, from where, a note
		// about other games and where the old save was kept.
		return new String[] {
			et( es, "PARTIDA IMPORTADA", "SAVE IMPORTED" ),
			( es ? "Se trajo la partida de " + whose : "The " + whose + " save was brought in" )
			+ people + ( from.isEmpty() ? "" : ( es ? " desde " + from : " from " + from ) ) + "." + otherGame + " " +
			et( es, "Elige tu cazador en la selección de personaje del juego.",
			        "Pick your hunter on the game's Character Select." ) + kept };
	}

	/**
	 * Picks the Spanish or the English text by the es flag; every shown string goes through it.
	 */
	private static String et( boolean es, String español, String english )
	{
		return es ? español : english;
	}

	/**
	 * Converts density-independent pixels to pixels and truncates; at a density of 2.0, dp(16)
	 * gives 32.
	 */
	private int dp( int value )
	{
		return (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics() );
	}

	private TextView text( String value, int size, int color, boolean bold )
	{
		TextView text = new TextView( this );
		text.setText( value );
		text.setTextSize( TypedValue.COMPLEX_UNIT_SP, size );
		text.setTextColor( color );

		if ( bold )
			text.setTypeface( Typeface.DEFAULT_BOLD );

		return text;
	}

	/**
	 * Rounded panel background with a 2dp edge in Look.EDGE; radius is given in dp.
	 */
	private GradientDrawable plate( int fill, int radius )
	{
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor( fill );
		drawable.setStroke( dp( 2 ), Look.EDGE );
		drawable.setCornerRadius( dp( radius ) );
		return drawable;
	}

	/**
	 * gold marks the main action: gold bold text instead of plain Look.TEXT.
	 */
	private Button button( String value, boolean gold )
	{
		Button button = new Button( this );
		button.setText( value );
		button.setAllCaps( false );
		button.setTextColor( gold ? Look.GOLD : Look.TEXT );
		button.setTextSize( TypedValue.COMPLEX_UNIT_SP, 15 );

		if ( gold )
			button.setTypeface( Typeface.DEFAULT_BOLD );

		Look.dress( button, 6 );
		button.setPadding( dp( 18 ), 0, dp( 18 ), 0 );
		return button;
	}

	/* Intent extra: true opens the export screen, false the import one. */
	static final String EXTRA_EXPORT = "export";
	private boolean es;
	private boolean export;
	/* The title the app runs. */
	private String game;

	@Override protected void onCreate( Bundle state )
	{
		super.onCreate( state );
		// Spanish text is used only when the device language is exactly "es".
		es = "es".equals( Locale.getDefault().getLanguage() );
		export = getIntent().getBooleanExtra( EXTRA_EXPORT, false );
		// Read once here; it is used only in the staging log line.
		game = SaveFolder.gameTitle( this );

		LinearLayout box = new LinearLayout( this );
		box.setOrientation( LinearLayout.VERTICAL );
		box.setBackground( plate( Look.PANEL, 8 ) );
		box.setPadding( dp( 16 ), dp( 12 ), dp( 16 ), dp( 12 ) );

		TextView title = text( export ? et( es, "EXPORTAR PARTIDA", "EXPORT SAVE" )
		                               : et( es, "IMPORTAR PARTIDA", "IMPORT SAVE" ), 19, Look.GOLD, true );
		title.setGravity( Gravity.CENTER );
		box.addView( title );

		TextView intro = text( export
			? ( es ? "Elige una carpeta y ahí se crea otra, \"" + Game.SHORT + " save\" con la fecha, con la partida (los cazadores, las tarjetas de gremio y las misiones de evento van dentro) como la usan Azahar y Citra; su carpeta user es la copia de los datos extra que restauran Checkpoint y JKSM. Se copia lo último que guardaste en el juego."
			     : "Choose a folder and a new one is made there, \"" + Game.SHORT + " save\" with the date, with the save (the hunters, guild cards and event quests are inside it) as Azahar and Citra use it; its user folder is the extra data backup Checkpoint and JKSM restore. It copies what you last saved in the game." )
			: ( es ? "Elige de dónde traer la partida. La actual queda guardada en save_backups antes de reemplazarla."
			       : "Choose where to bring the save from. The current one is kept in save_backups before it is replaced." ), 14, Look.TEXT, false );
		intro.setPadding( 0, dp( 6 ), 0, dp( 8 ) );
		box.addView( intro );

		list = new LinearLayout( this );
		list.setOrientation( LinearLayout.VERTICAL );
		box.addView( list );

		status = text( "", 14, Look.GOLD, false );
		status.setPadding( 0, dp( 8 ), 0, dp( 4 ) );
		box.addView( status );

		Button back = button( et( es, "Volver", "Back" ), false );
		back.setOnClickListener( ( View view ) -> finish() );
		LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, dp( 44 ) );
		backParams.gravity = Gravity.CENTER_HORIZONTAL;
		box.addView( back, backParams );

		ScrollView scroll = new ScrollView( this );
		LinearLayout column = new LinearLayout( this );
		column.setGravity( Gravity.CENTER );
		column.setBackgroundColor( Look.PAGE );
		column.setPadding( dp( 32 ), dp( 16 ), dp( 32 ), dp( 16 ) );
		// Leaves room for the column's 32dp side padding on both sides.
		int width = getResources().getDisplayMetrics().widthPixels - dp( 64 );
		// The panel is 620dp wide at most and narrower on small screens; a 400-pixel screen at
		// density 1 gives 400 - 64 = 336 pixels.
		column.addView( box, new LinearLayout.LayoutParams( Math.min( dp( 620 ), width ), ViewGroup.LayoutParams.WRAP_CONTENT ) );
		scroll.addView( column );
		scroll.setBackgroundColor( Look.PAGE );
		setContentView( scroll );

		if ( export )
		{
			exportButton = button( et( es, "Elegir carpeta", "Choose a folder" ), true );
			exportButton.setOnClickListener( ( View view ) -> {
				try
				{
					// The picked tree comes back in onActivityResult under PICK_FOLDER; a phone
					// without a picker lands in the catch.
					startActivityForResult( new Intent( Intent.ACTION_OPEN_DOCUMENT_TREE ), PICK_FOLDER );
				}
				catch ( ActivityNotFoundException missing )
				{
					say( et( es, "Este teléfono no tiene selector de carpetas.", "This phone has no folder picker." ), true );
				}
			} );
			list.addView( exportButton, row() );

			// Disabled when no title has a system file in its live data folder, since doExport
			// would find nothing to write.
			if ( !hasSave() )
			{
				exportButton.setEnabled( false );
				say( et( es, "Todavía no hay una partida para exportar.", "There is no save to export yet." ), true );
			}
		}
		else
		{
			Button browse = button( et( es, "Elegir carpeta", "Choose a folder" ), true );
			browse.setOnClickListener( ( View view ) -> browse() );
			list.addView( browse, row() );

			status.setText( et( es, "Buscando partidas...", "Looking for saves..." ) );
			// The storage search walks many folders, so it runs off the UI thread and hands its
			// list back through runOnUiThread.
			new Thread( this::findSources ).start();
		}
	}

	/* Opens the folder browser to pick the save's folder, once the app may read storage. */
	private void browse()
	{
		// From Android 11 on, reading arbitrary folders needs all-files access; before that, the
		// read-storage permission is enough.
		boolean reading = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
			? Environment.isExternalStorageManager()
			: checkSelfPermission( android.Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED;

		if ( !reading )
		{
			say( et( es, "El juego no tiene permiso para leer tus carpetas: elige otra vez la carpeta del juego en Ajustes para darlo.",
			             "The game has no permission to read your folders: choose the game folder again in Settings to give it." ), true );
			return;
		}

		// marks is the cheap test for which folders look like a save, the lambda gives the hint
		// text for either case, and chosen receives the picked folder.
		FolderBrowser.open( this, null, et( es, "ELIGE LA CARPETA DE TU PARTIDA", "CHOOSE YOUR SAVE'S FOLDER" ),
			this::marks, ( folder, pick ) -> pick
				? et( es, "✓ Aquí hay una partida.", "✓ There is a save here." )
				: et( es, "Entra a la carpeta de tu partida (la que tiene el archivo system) o a la de tu emulador (sdmc).",
				          "Go into your save's folder (the one with the system file) or your emulator's (sdmc)." ),
			this::chosen, null, false );
	}

	/* Whether a folder looks like it holds a save, checked cheaply: the save's own folder, an
	 * extra data tree, an emulator's storage, or a Checkpoint or JKSM extdata folder. */
	private boolean marks( File folder )
	{
		// Cheapest checks first: the folder itself or its user folder having a system file of a
		// known size.
		if ( quick( folder ) || quick( new File( folder, "user" ) ) )
			return true;

		for ( String title : SaveFolder.TITLES )
		{
			String extdata = SaveFolder.extId( title );

			// Three depths at which a title's extdata id folder can sit below the chosen one, so a
			// pick a few levels above the save still qualifies.
			for ( String spot : new String[] { extdata + "/user",
			                                   "00000000/" + extdata + "/user",
			                                   "extdata/00000000/" + extdata + "/user" } )
				if ( quick( new File( folder, spot ) ) )
					return true;
		}

		/* An emulator's storage: the folder that holds Nintendo 3DS, or that one itself. */
		File threeds = folder.getName().equals( "Nintendo 3DS" ) ? folder : new File( folder, "Nintendo 3DS" );

		if ( !threeds.isDirectory() )
			threeds = new File( folder, "sdmc/Nintendo 3DS" );

		if ( threeds.isDirectory() && !emulatorSaves( threeds ).isEmpty() )
			return true;

		/* One level down, when there are not too many folders to look at. */
		File[] shallow = folder.listFiles( ( File f ) -> f.isDirectory() && !f.getName().startsWith( "." ) );

		// With more than 40 subfolders this one-level look is skipped so marking stays fast.
		if ( shallow != null && shallow.length <= 40 )
			for ( File sub : shallow )
				if ( new File( sub, "sdmc/Nintendo 3DS" ).isDirectory() || quick( sub ) )
					return true;

		/* Checkpoint's or JKSM's extdata folder with a title folder of these games in it. */
		for ( String depth : new String[] { "", "extdata", "ExtData", "Checkpoint/extdata", "3ds/Checkpoint/extdata", "JKSM/ExtData" } )
		{
			File around = depth.isEmpty() ? folder : new File( folder, depth );
			String name = around.getName().toLowerCase( Locale.ROOT );
			String above = around.getParentFile() != null ? around.getParentFile().getName() : "";

			// Only a folder named extdata whose parent has one of the backup tools' folder names
			// counts, and only if it holds a folder Game.named recognises.
			if ( name.equals( "extdata" ) && ( above.equalsIgnoreCase( "Checkpoint" ) || above.equalsIgnoreCase( "JKSM" ) ) )
			{
				File[] folders = around.listFiles( ( File f ) -> f.isDirectory() );

				if ( folders != null )
					for ( File titleFolder : folders )
						if ( Game.named( titleFolder.getName().toLowerCase( Locale.ROOT ) ) != null )
							return true;
			}
		}

		return false;
	}

	/* A folder whose system file has one of the games' save sizes. */
	private static boolean quick( File folder )
	{
		// A system file whose length is unknown does not count, even though candidate would still
		// list such a folder.
		File system = new File( folder, "system" );
		return system.isFile() && Game.bySystemSize( system.length() ) != null;
	}

	private void chosen( File folder )
	{
		say( et( es, "Buscando la partida en esa carpeta...", "Looking for the save in that folder..." ), false );
		new Thread( () -> {
			/* The budget caps how many folders the walk lists. */
			int[] budget = new int[] { 4000 };
			List<Source> found = new ArrayList<>();
			collect( folder, 0, found, budget );
			Source source = best( found );
			// Only computed when nothing was found; it walks up to 400 more folders, so it stays
			// on this worker thread.
			String reason = source != null ? null : nothingHere( folder );

			runOnUiThread( () -> {
				if ( source == null )
				{
					// Starts a fresh log so this attempt's reason is the first line.
					record( this, true, "chosen folder " + folder + ": " + reason );
					refuse( reason );
				}
				else
				{
					// Staging and its file copying run on the UI thread.
					stage( source );
				}
			} );
		} ).start();
	}

	/* A folder's save files by lower-case name. */
	private static Map<String, File> saveFiles( File folder )
	{
		// Keys are lower case so "SYSTEM" and "system" both map to "system"; when both exist, the
		// one listed first is kept.
		Map<String, File> found = new LinkedHashMap<>();
		File[] files = folder.listFiles( ( File f ) -> f.isFile() );

		if ( files != null )
			for ( File file : files )
			{
				String name = file.getName().toLowerCase( Locale.ROOT );

				if ( Arrays.asList( SAVE_FILES ).contains( name ) && !found.containsKey( name ) )
					found.put( name, file );
			}

		return found;
	}

	/* The game the folder or one of its first eight parents names, or null. */
	private static Game.Profile titleOf( File folder )
	{
		// Checks the folder itself and up to seven parents, nearest first, so the closest folder
		// that names a game wins.
		for ( int up = 0; folder != null && up < 8; up++, folder = folder.getParentFile() )
		{
			Game.Profile named = Game.named( folder.getName().toLowerCase( Locale.ROOT ) );

			if ( named != null )
				return named;
		}

		return null;
	}

	/* The whole extra data folder when data is extdata/00000000/<the game's id>/user, else null. */
	private static File extFor( File data, Game.Profile game )
	{
		// For data = X/extdata/00000000/<extId>/user this returns X/extdata/00000000/<extId>; any
		// other shape, or an unknown game, gives null.
		File folder = data.getParentFile();
		File id = folder != null ? folder.getParentFile() : null;
		File table = id != null ? id.getParentFile() : null;

		if ( game != null && table != null && data.getName().equals( "user" )
			&& folder.getName().equalsIgnoreCase( game.extId ) && id.getName().equals( "00000000" )
			&& table.getName().equalsIgnoreCase( "extdata" ) )
		{
			return folder;
		}

		return null;
	}

	/* The user folders with a system file in an emulator's Nintendo 3DS folder, looked up by the
	 * games' ids instead of walking the whole tree. */
	private static List<File> emulatorSaves( File threeds )
	{
		List<File> found = new ArrayList<>();
		// Any two folder levels under "Nintendo 3DS" are tried, then the fixed extdata path for
		// each title, so only folders that can hold a save are checked.
		File[] countries = threeds.listFiles( ( File f ) -> f.isDirectory() );

		if ( countries != null )
			for ( File country : countries )
			{
				File[] tables = country.listFiles( ( File f ) -> f.isDirectory() );

				if ( tables != null )
					for ( File table : tables )
						for ( String title : SaveFolder.TITLES )
						{
							File user = new File( table, "extdata/00000000/" + SaveFolder.extId( title ) + "/user" );

							if ( new File( user, "system" ).isFile() )
								found.add( user );
						}
			}

		return found;
	}

	/* The save in one folder, or null. With knownOnly, a folder whose system file has no known
	 * size and whose path names no game is skipped. */
	private Source candidate( File folder, boolean knownOnly )
	{
		// Both spellings are tried here; saveFiles lower-cases names so an upper-case system file
		// is still found below.
		if ( ( !new File( folder, "system" ).isFile() && !new File( folder, "SYSTEM" ).isFile() ) )
			return null;

		Map<String, File> saves = saveFiles( folder );
		File system = saves.get( "system" );

		if ( system == null )
			return null;

		Source source = new Source();
		source.data = folder;
		source.game = Game.bySystemSize( system.length() );
		source.named = titleOf( folder );

		// scan passes true so unrelated system files are dropped; collect passes false so such a
		// folder stays and its problem can be shown.
		if ( source.game == null && knownOnly && source.named == null )
			return null;

		source.ext = extFor( folder, source.game );
		// The hunter count is read only from a system file of a known size.
		source.hunters = source.game != null ? Game.hunters( system ) : 0;

		for ( File file : saves.values() )
			source.time = Math.max( source.time, file.lastModified() );

		source.label = describe( source );
		// Computed once here; show uses it to pick the row's colour and stage refuses on it.
		source.problem = problem( source, system );
		return source;
	}

	/* Why this save cannot be brought in, or null. */
	private String problem( Source source, File system )
	{
		// Checked first, so even a well-formed save is refused when it is the live one or inside
		// the app's own folder.
		if ( inUse( source.data ) )
		{
			return et( es, "Esa es la partida que el juego usa ahora.", "That is the save the game uses now." );
		}

		// Lists both games' expected system sizes for the message below.
		String sizes = Game.XX.shortName + " " + Game.XX.systemSize + ", " + Game.GEN.shortName + " " + Game.GEN.systemSize;

		/* A system file of this size is a save of the MHGU port, which has its own import. */
		if ( source.game == null && system.length() == GuSave.GU_SIZE )
		{
			return et( es,
				"Esa es una partida del port de MHGU. Para traerla a XX usa Partida del port del GU (en Ajustes, Sistema, Tu partida). No se cambió nada.",
				"That is a save of the MHGU port. To bring it to XX use Save from the GU port (in Settings, System, Your game). Nothing was changed." );
		}

		if ( source.game == null )
		{
			return et( es,
				"El archivo system de esa carpeta tiene " + system.length() + " bytes, y el de una partida tiene siempre lo mismo (" + sizes +
				"): no es una partida de estos juegos, o la copia está cortada o dañada. " +
				"Cópiala otra vez, con el juego o el emulador cerrado. No se cambió nada.",
				"The system file in that folder is " + system.length() + " bytes, and a save's is always the same (" + sizes +
				"): it isn't a save of these games, or the copy is cut short or damaged. " +
				"Copy it again, with the game or the emulator closed. Nothing was changed." );
		}

		// A size that says one game and a path that names the other is refused rather than
		// guessed.
		if ( source.named != null && source.named != source.game )
		{
			return et( es,
				"El archivo system de esa carpeta es de una partida de " + source.game.name + " (por su tamaño), pero la carpeta dice " +
				source.named.name + ": revisa que sea la partida que quieres traer. No se cambió nada.",
				"The system file in that folder is a " + source.game.name + " save (by its size), but the folder says " +
				source.named.name + ": check that it is the save you want. Nothing was changed." );
		}

		return null;
	}

	private void collect( File folder, int depth, List<Source> found, int[] budget )
	{
		/* At most nine levels down, within the listing budget and 41 saves. */
		if ( depth > 9 || --budget[0] < 0 || found.size() > 40 )
			return;

		/* An emulator's storage is looked up by the games' ids, never walked. */
		if ( folder.getName().equals( "Nintendo 3DS" ) )
		{
			for ( File user : emulatorSaves( folder ) )
			{
				Source source = candidate( user, false );

				if ( source != null )
					found.add( source );
			}

			return;
		}

		// A folder that holds a save is not descended into further.
		Source here = candidate( folder, false );

		if ( here != null )
		{
			found.add( here );
			return;
		}

		File[] down = folder.listFiles( ( File f ) -> f.isDirectory() && !f.getName().startsWith( "." ) );

		if ( down == null )
			return;

		// content, cache and shaders folders are never entered.
		for ( File child : down )
			if ( !child.getName().equals( "content" ) && !child.getName().equals( "cache" ) && !child.getName().equals( "shaders" ) )
				collect( child, depth + 1, found, budget );
	}

	/* The newest save without a problem, or the first one found when none is without one (so
	 * its reason can be said). */
	private static Source best( List<Source> found )
	{
		// Only a strictly newer save replaces the current pick, so with equal times the one found
		// first stays.
		Source best = null;

		for ( Source source : found )
			if ( source.problem == null && ( best == null || source.time > best.time ) )
				best = source;

		// Falling back to the first refused save lets chosen hand its reason to stage, which shows
		// it.
		return best != null ? best : ( found.isEmpty() ? null : found.get( 0 ) );
	}

	/* Why a folder holds no save: looks through up to 400 folders for the game's extra data
	 * folder, a .sav image or an archive, and says what it found. */
	private String nothingHere( File folder )
	{
		// walking is a breadth-first queue that is also the visited list; it is capped at 400
		// entries and 400 visits.
		List<File> walking = new ArrayList<>();
		walking.add( folder );

		int dataFolder = 0;
		int image = 0;
		int archive = 0;

		for ( int at = 0; at < walking.size() && at < 400; at++ )
		{
			File node = walking.get( at );
			String name = node.getName().toLowerCase( Locale.ROOT );

			for ( Game.Profile game : Game.ALL )
			{
				// A folder named like a game's extdata id, or one Game.backupFolder accepts, means
				// extra data was copied without its system file.
				if ( name.equals( game.extId.toLowerCase( Locale.ROOT ) ) || Game.backupFolder( game, name ) )
				{
					dataFolder = 1;
				}
			}

			File[] kids = node.listFiles();

			if ( kids == null )
				continue;

			for ( File child : kids )
			{
				String kid = child.getName().toLowerCase( Locale.ROOT );

				if ( child.isDirectory() )
				{
					if ( !kid.startsWith( "." ) && walking.size() < 400 )
						walking.add( child );
				}
				else
				{
					if ( kid.endsWith( ".sav" ) )
						image = 1;

					if ( kid.endsWith( ".zip" ) || kid.endsWith( ".7z" ) || kid.endsWith( ".rar" ) )
						archive = 1;
				}
			}
		}

		String these = Game.XX.shortName + et( es, " ni de ", " or " ) + Game.GEN.shortName;
		String answer;

		// The data folder answer beats the .sav answer, which beats the general one; the archive
		// hint is appended to any of them.
		if ( dataFolder != 0 )
			answer = et( es,
				"Ahí están los datos extra del juego, pero sin su archivo system: no hay una partida guardada ahí. " +
				"Si la copiaste, cópiala otra vez entera (la carpeta user, con system y system_backup).",
				"That holds the game's extra data, but without its system file: there is no save in it. " +
				"If you copied it, copy it again whole (the user folder, with system and system_backup)." );
		else if ( image != 0 )
			answer = et( es,
				"Ahí hay una imagen de partida (.sav): " + Game.XX.shortName + " y " + Game.GEN.shortName +
				" no guardan así, sino en los datos extra de la tarjeta SD. " +
				"Respáldalos con Checkpoint o JKSM (extdata) en la consola e importa esa carpeta.",
				"There's a raw save image there (.sav): " + Game.XX.shortName + " and " + Game.GEN.shortName +
				" don't save like that, but in the SD card's extra data. " +
				"Back it up with Checkpoint or JKSM (extdata) on the console and import that folder." );
		else
			answer = et( es,
				"En esa carpeta no hay una partida de " + these + ". Elige la que tiene el archivo system " +
				"(una copia de los datos extra de Checkpoint o JKSM), o la carpeta sdmc de tu emulador.",
				"There is no " + these + " save in that folder. Choose the one with the system file " +
				"(a Checkpoint or JKSM extra data backup), or your emulator's sdmc folder." );

		return archive != 0 ? answer + et( es, " Si tu partida está en un .zip, descomprímelo primero.",
			                                   " If your save is in a .zip, unzip it first." ) : answer;
	}

	/* Layout of a full-width button row. */
	private LinearLayout.LayoutParams row()
	{
		// Full width, with a fixed 46dp height.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, dp( 46 ) );
		params.setMargins( 0, dp( 3 ), 0, dp( 3 ) );
		return params;
	}

	private LinearLayout.LayoutParams rowWrap()
	{
		// Full width, and a height that wraps, so a long save label can take two lines.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT );
		params.setMargins( 0, dp( 3 ), 0, dp( 3 ) );
		return params;
	}

	/* Searches the phone's storage and any other storage volume for saves. */
	private void findSources()
	{
		List<Source> found = new ArrayList<>();
		// The primary storage is always searched; other volumes are added below.
		File storage = Environment.getExternalStorageDirectory();
		List<File> places = new ArrayList<>();
		places.add( storage );

		File[] dirs = getExternalFilesDirs( null );

		if ( dirs != null )
			for ( File place : dirs )
			{
				if ( place == null )
					continue;

				String path = place.getAbsolutePath();
				// Each volume's root is found by cutting its app-specific path at
				// "/Android/data/"; /storage/XXXX/Android/data/<package>/files gives
				// /storage/XXXX.
				int at = path.indexOf( "/Android/data/" );

				// The primary volume also appears in this list, so it is skipped here to avoid
				// scanning it twice.
				if ( at > 0 && !new File( path.substring( 0, at ) ).equals( storage ) )
					places.add( new File( path.substring( 0, at ) ) );
			}

		for ( File place : places )
			scan( place, 0, found );

		// The rows are built on the UI thread once every place has been scanned.
		runOnUiThread( () -> show( found ) );
	}

	/* At most six levels down and 21 saves. */
	private void scan( File folder, int depth, List<Source> found )
	{
		// Depths 0 to 6 are walked, and the walk stops once 21 saves are held.
		if ( depth > 6 || found.size() > 20 )
			return;

		if ( folder.getName().equals( "Nintendo 3DS" ) )
		{
			for ( File user : emulatorSaves( folder ) )
			{
				// Saves in use are left out here rather than listed with a problem.
				Source source = candidate( user, true );

				if ( source != null && !inUse( source.data ) )
					found.add( source );
			}

			return;
		}

		// A storage root is never a candidate itself, only its subfolders.
		if ( depth > 0 )
		{
			Source source = candidate( folder, true );

			if ( source != null )
			{
				if ( !inUse( source.data ) )
					found.add( source );

				return;
			}
		}

		File[] children = folder.listFiles( ( File file ) -> file.isDirectory() && !file.getName().startsWith( "." ) );

		if ( children == null )
			return;

		for ( File child : children )
		{
			/* In Android/data only the other apps' files folders are searched. */
			if ( depth == 0 && child.getName().equals( "Android" ) )
			{
				File[] owners = new File( child, "data" ).listFiles( ( File f ) -> f.isDirectory() );

				if ( owners != null )
					for ( File owner : owners )
						if ( !owner.getName().equals( getPackageName() ) )
							scan( new File( owner, "files" ), 2, found );

				continue;
			}

			// content folders are never searched.
			if ( child.getName().equals( "content" ) )
				continue;

			scan( child, depth + 1, found );
		}
	}

	/* Whether the folder is inside the app's user folder or the active save folder. */
	private boolean inUse( File folder )
	{
		// The trailing "/" makes only folders strictly inside count, and keeps a sibling such as
		// "user2" from matching "user".
		String path = folder.getAbsolutePath();
		return path.startsWith( userDir( this ).getAbsolutePath() + "/" )
			|| path.startsWith( SaveFolder.active( this ).getAbsolutePath() + "/" );
	}

	/* A short label: the emulator or app the path names, the place otherwise, then the game,
	 * the hunters and the date. */
	private String describe( Source source )
	{
		String path = source.data.getAbsolutePath();
		String lower = path.toLowerCase( Locale.ROOT );
		String origin = null;

		// The first matching substring wins, in this order.
		if ( lower.contains( "citra" ) )
			origin = "Citra";
		else if ( lower.contains( "azahar" ) )
			origin = "Azahar";
		else if ( lower.contains( "lime3ds" ) )
			origin = "Lime3DS";
		else if ( lower.contains( "/checkpoint/" ) )
			origin = "Checkpoint";
		else if ( lower.contains( "/jksm/" ) )
			origin = "JKSM";
		else
		{
			String root = Environment.getExternalStorageDirectory().getAbsolutePath();
			// Otherwise the path is cut before "/sdmc/" and shown relative to the storage root:
			// /storage/emulated/0/Emu/sdmc/... becomes "Emu".
			int sdmc = path.indexOf( "/sdmc/" );
			String cut = sdmc > 0 ? path.substring( 0, sdmc ) : path;

			// Outside the storage root, only the last folder name of the cut path is shown.
			origin = cut.startsWith( root + "/" ) ? cut.substring( root.length() + 1 ) : new File( cut ).getName();
		}

		// Parts are joined with " · "; stage relies on the first separator to cut the origin back
		// out.
		return origin + " · " + ( source.game != null ? source.game.shortName : "?" ) +
		       ( source.hunters == 0 ? "" : " · " + source.hunters + ( es ? ( source.hunters == 1 ? " cazador" : " cazadores" )
		                                                                : ( source.hunters == 1 ? " hunter" : " hunters" ) ) ) +
		       " · " + new SimpleDateFormat( "yyyy-MM-dd HH:mm", Locale.ROOT ).format( new Date( source.time ) );
	}

	private void show( List<Source> found )
	{
		String these = Game.XX.shortName + et( es, " ni de ", " or " ) + Game.GEN.shortName;
		status.setText( found.isEmpty()
			? et( es, "La búsqueda no encontró ninguna partida de " + these + ". Usa Elegir carpeta y entra a la carpeta de tu partida " +
			          "(la que tiene el archivo system) o a la de tu emulador. " +
			          "Una partida dentro de Android/data de otra app hay que copiarla afuera primero.",
			          "The search found no " + these + " save. Use Choose a folder and go to your save's folder " +
			          "(the one with the system file) or your emulator's. " +
			          "A save inside another app's Android/data has to be copied out first." )
			: et( es, "Toca la partida que quieres traer, o elige su carpeta.",
			          "Tap the save to bring in, or choose its folder." ) );

		for ( Source source : found )
		{
			// Rows with a problem are not gold, yet still clickable: stage then refuses and
			// explains why.
			Button row = button( "▸  " + source.label, source.problem == null );
			row.setGravity( Gravity.START | Gravity.CENTER_VERTICAL );
			row.setMinHeight( dp( 46 ) );
			row.setPadding( dp( 18 ), dp( 6 ), dp( 18 ), dp( 6 ) );
			row.setOnClickListener( ( View view ) -> stage( source ) );
			list.addView( row, rowWrap() );
		}
	}

	/* Copies what was chosen into the staging folder and restarts so the next start applies it. */
	private void stage( Source source )
	{
		// Starts a fresh log with everything known about the choice, before any check, so refusals
		// are recorded too.
		record( this, true, "from " + source.data + " (" + source.label + "), the system file is " +
		                    ( source.game == null ? "neither game's" : source.game.shortName + "'s" ) +
		                    ", the place says " + ( source.named == null ? "nothing of the game" : source.named.shortName ) +
		                    ", the app runs " + game +
		                    ( source.ext != null ? ", whole extra data " + source.ext : ", the save's files alone" ) );

		if ( source.problem != null )
		{
			record( this, false, "refused: " + source.problem );
			refuse( source.problem );
			return;
		}

		File staging = importDir( this );
		// An earlier staging is wiped so its files cannot mix with this one.
		deleteTree( staging );
		// Staged under the game's titleLow; applyPending looks for <title>/extdata and
		// <title>/whole.
		File root = new File( staging, source.game.titleLow );
		File extdata = new File( root, "extdata" );
		StringBuilder copied = new StringBuilder();

		try
		{
			if ( source.ext != null )
			{
				/* The whole extra data folder, marked "whole" for applyPending. */
				SaveFolder.copyTree( source.ext, extdata );
				// An empty file whose only meaning is its presence, checked by applyPending.
				writeBytes( new File( root, "whole" ), new byte[ 0 ] );
				copied.append( " the whole extra data" );
			}
			else
			{
				/* Only the save files with the game's size. */
				for ( Map.Entry<String, File> file : saveFiles( source.data ).entrySet() )
				{
					// Files whose length differs from the system size are left out and logged; a
					// mismatched system file is caught by the check below.
					if ( file.getValue().length() != source.game.systemSize )
					{
						record( this, false, file.getKey() + " left out: " + file.getValue().length() + " bytes" );
						continue;
					}

					SaveFolder.copyChecked( file.getValue(), new File( extdata, "user/" + file.getKey() ) );
					copied.append( ' ' ).append( file.getKey() ).append( '=' ).append( file.getValue().length() );
				}
			}

			// A missing file has length 0, so a system file that was never copied also ends up
			// here.
			if ( new File( extdata, "user/system" ).length() != source.game.systemSize )
				throw new IOException( "the system file didn't come whole" );
		}
		catch ( IOException e )
		{
			// A failed copy leaves no staging behind, so nothing is applied at the next start.
			deleteTree( staging );
			record( this, false, "not copied: " + e.getMessage() );
			say( et( es, "No se pudo copiar esa partida. Cópiala a la memoria del teléfono y vuelve a intentarlo.",
			             "That save could not be copied. Copy it to the phone's storage and try again." ), true );
			return;
		}

		/* Only the label's origin, the part before the first separator. */
		String shortLabel = source.label.substring( 0, source.label.indexOf( " · " ) > 0 ? source.label.indexOf( " · " ) : source.label.length() );
		AppHome.writeText( new File( staging, "from.txt" ), shortLabel );
		// ready goes last, after every copied file, so applyPending only sees complete staging.
		writeBytes( new File( staging, "ready" ), new byte[ 0 ] );
		record( this, false, "staged for " + source.game.shortName + ":" + copied );

		status.setTextColor( Look.GOLD );
		status.setText( et( es, "Listo. El juego se reinicia y carga la partida.",
		                        "Done. The game restarts and loads the save." ) );
		list.removeAllViews();

		// Relaunches the app so the next start applies the staging; the current process id travels
		// with the launch.
		Intent restart = new Intent( this, PhoenixActivity.class );
		restart.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		restart.putExtra( PhoenixActivity.EXTRA_PID, android.os.Process.myPid() );
		startActivity( restart );
	}

	/* Shows the reason in the status line and, unless the screen is closing, on a notice. */
	private void refuse( String problem )
	{
		say( problem, true );

		// The notice is skipped when the screen is closing; the status line still shows the
		// reason.
		if ( !isFinishing() )
			Look.notice( this, et( es, "NO SE PUEDE IMPORTAR", "IT CAN'T BE IMPORTED" ), problem,
				new Look.Choice( et( es, "Entendido", "OK" ), true, null ) );
	}

	private void say( String value, boolean attention )
	{
		status.setTextColor( attention ? Look.ALERT : Look.GOLD );
		status.setText( value );
	}

	private boolean hasSave()
	{
		for ( String title : SaveFolder.TITLES )
			if ( new File( saveDir( this, title ), "system" ).exists() )
				return true;

		return false;
	}

	@Override protected void onActivityResult( int request, int result, Intent data )
	{
		super.onActivityResult( request, result, data );

		// A cancelled picker, another request code or a missing tree URI does nothing.
		if ( request != PICK_FOLDER || result != RESULT_OK || data == null || data.getData() == null )
			return;

		Uri tree = data.getData();
		// Disabled while copying so a second export cannot start; the UI callback re-enables it in
		// either outcome.
		exportButton.setEnabled( false );
		say( et( es, "Copiando...", "Copying..." ), false );

		new Thread( () -> {
			String made = null;
			String fault = null;

			try
			{
				made = doExport( tree );
			}
			catch ( IOException | RuntimeException e )
			{
				Log.e( "MH3U", "save export: " + e );
				fault = e.getMessage();
			}

			// Effectively final copies so the UI lambda can read them.
			String folder = made;
			String problem = fault;
			runOnUiThread( () -> {
				exportButton.setEnabled( true );

				if ( folder != null )
					say( et( es,
					         "Listo: carpeta \"" + folder + "\". Para Azahar o Citra, copia su carpeta sdmc sobre la del emulador. " +
					         "Para Checkpoint o JKSM, los archivos de su carpeta " + this.exported +
					         " son la copia de los datos extra.",
					         "Done: folder \"" + folder + "\". For Azahar or Citra, copy its sdmc folder over the emulator's. " +
					         "For Checkpoint or JKSM, the files in its " + this.exported +
					         " folder are the extra data backup." ), false );
				else
					say( et( es, "No se pudo copiar: ", "Could not copy it: " ) + problem, true );
			} );
		} ).start();
	}

	/* Writes each game's whole extra data into a new dated folder in the picked tree, laid out
	 * as an emulator's sdmc. Returns the new folder's name. */
	private String doExport( Uri tree ) throws IOException
	{
		ContentResolver resolver = getContentResolver();
		// Document URI of the picked folder itself, under which new documents are created.
		Uri root = DocumentsContract.buildDocumentUriUsingTree( tree, DocumentsContract.getTreeDocumentId( tree ) );
		// The folder name carries the time to the second, so exports at different times do not
		// collide.
		String name = Game.SHORT + " save " + new SimpleDateFormat( "yyyy-MM-dd_HH-mm-ss", Locale.ROOT ).format( new Date() );
		StringBuilder paths = new StringBuilder();
		Uri folder = null;

		for ( String title : SaveFolder.TITLES )
		{
			File ext = extDir( this, title );

			/* Only games whose system file is whole are exported. */
			if ( new File( ext, "user/system" ).length() != SaveFolder.profile( title ).systemSize )
				continue;

			// The dated folder is created only when a title qualifies, so an export with nothing
			// to write leaves no empty folder.
			if ( folder == null )
			{
				folder = DocumentsContract.createDocument( resolver, root, DocumentsContract.Document.MIME_TYPE_DIR, name );

				if ( folder == null )
					throw new IOException( et( es, "esa carpeta no admite archivos nuevos", "that folder takes no new files" ) );
			}

			// Each title's extra data folder goes under sdmc/Nintendo
			// 3DS/ZEROS/ZEROS/extdata/00000000/, and copyOut adds the folder's own name, its
			// extdata id, below that.
			copyOut( resolver, ext, dirs( resolver, folder, "sdmc", "Nintendo 3DS", ZEROS, ZEROS, "extdata", "00000000" ) );
			paths.append( paths.length() > 0 ? ( es ? " y " : " and " ) : "" )
				.append( "extdata/00000000/" )
				.append( SaveFolder.extId( title ) ).append( "/user" );
		}

		if ( folder == null )
			throw new IOException( et( es, "todavía no hay una partida", "there is no save yet" ) );

		// Kept in a field for the UI callback's text, which names these paths.
		this.exported = paths.toString();
		Log.i( "MH3U", "save export: " + name + " (" + this.exported + ")" );
		return name;
	}

	/* The folders down the given path, reusing the ones that exist. */
	private static Uri dirs( ContentResolver resolver, Uri parent, String... names ) throws IOException
	{
		Uri at = parent;

		for ( String name : names )
			at = child( resolver, at, name, true );

		return at;
	}

	/* The child with that name, created when missing. */
	private static Uri child( ContentResolver resolver, Uri parent, String name, boolean folder ) throws IOException
	{
		// Lists the parent's children and compares display names exactly, case included; the first
		// match is reused.
		Uri listing = DocumentsContract.buildChildDocumentsUriUsingTree( parent, DocumentsContract.getDocumentId( parent ) );

		try ( Cursor cursor = resolver.query( listing,
			     new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME },
			     null, null, null ) )
		{
			while ( cursor != null && cursor.moveToNext() )
				if ( name.equals( cursor.getString( 1 ) ) )
					return DocumentsContract.buildDocumentUriUsingTree( parent, cursor.getString( 0 ) );
		}

		// Only reached when no child matched; a null result from the provider becomes an
		// IOException carrying the name.
		Uri made = DocumentsContract.createDocument( resolver, parent,
			folder ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream", name );

		if ( made == null )
			throw new IOException( name );

		return made;
	}

	/* Copies a file or folder into the tree, leaving out hidden files and ".mh4u-copy" and
	 * ".tmp" files; a file that does not come out whole throws. */
	private static void copyOut( ContentResolver resolver, File source, Uri parent ) throws IOException
	{
		String kid = source.getName();

		// Hidden, ".mh4u-copy" and ".tmp" names are skipped, whether files or folders.
		if ( kid.startsWith( "." ) || kid.endsWith( ".mh4u-copy" ) || kid.endsWith( ".tmp" ) )
			return;

		if ( source.isDirectory() )
		{
			Uri folder = child( resolver, parent, source.getName(), true );
			File[] children = source.listFiles();

			if ( children != null )
				for ( File child : children )
					copyOut( resolver, child, folder );
		}
		else
		{
			Uri file = child( resolver, parent, source.getName(), false );
			long copied = 0;

			// Mode "wt" truncates an existing file, so a re-export overwrites it instead of
			// leaving old bytes at its end.
			try ( FileInputStream in = new FileInputStream( source ); OutputStream out = resolver.openOutputStream( file, "wt" ) )
			{
				if ( out == null )
					throw new IOException( source.getName() );

				byte[] block = new byte[ 65536 ];
				for ( int read; ( read = in.read( block ) ) > 0; copied += read )
					out.write( block, 0, read );
			}

			// The count of bytes written must equal the source length, otherwise the export fails
			// with the file's name.
			if ( copied != source.length() )
				throw new IOException( source.getName() );
		}
	}

	/**
	 * Copies recursively and creates folders as needed; a missing source does nothing, and a
	 * failed file is only logged while the rest continues.
	 */
	static void copyTree( File source, File destination )
	{
		if ( !source.exists() )
			return;

		if ( source.isDirectory() )
		{
			destination.mkdirs();
			File[] children = source.listFiles();
			if ( children != null )
				for ( File child : children )
					copyTree( child, new File( destination, child.getName() ) );
		}
		else
		{
			destination.getParentFile().mkdirs();

			try ( FileInputStream in = new FileInputStream( source ); FileOutputStream out = new FileOutputStream( destination ) )
			{
				byte[] block = new byte[ 65536 ];
				for ( int read; ( read = in.read( block ) ) > 0; )
					out.write( block, 0, read );
			}
			catch ( IOException e )
			{
				Log.e( "MH3U", "copy " + source + ": " + e );
			}
		}
	}

	/**
	 * Children are deleted first so each folder is empty by the time it is deleted; a plain file
	 * has no listing and is deleted directly, and the results of delete are not checked.
	 */
	static void deleteTree( File node )
	{
		File[] children = node.listFiles();

		if ( children != null )
			for ( File child : children )
				deleteTree( child );

		node.delete();
	}

	/**
	 * Creates the parent folders first; a failed write is only logged, so the caller cannot tell
	 * it failed.
	 */
	static void writeBytes( File target, byte[] bytes )
	{
		target.getParentFile().mkdirs();

		try ( FileOutputStream out = new FileOutputStream( target ) )
		{
			out.write( bytes );
		}
		catch ( IOException e )
		{
			Log.e( "MH3U", "write " + target + ": " + e );
		}
	}
}
