import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Static holder for resources, music, highscores, settings and the saved game; nothing is
 * instantiated.
 */
final class GameData {
	/** The random number generator. */
	public static Random random = new Random( System.currentTimeMillis() );
	
	/** Sound on/off. */
	public static boolean soundEnabled = true;

	/** Available characters. */
	public static final char[] ALPHABET = { '_', 'A', 'B', 'C', 'D', 'E', 'F',
											'G', 'H', 'I', 'J', 'K', 'L', 'M',
											'N', 'O', 'P', 'Q', 'R', 'S', 'T',
											'U', 'V', 'W', 'X', 'Y', 'Z', '0',
											'1', '2', '3', '4', '5', '6', '7',
											'8', '9' };
	
	/** The game version number. */
	public static String version = "1.0.7";
	
	/** Game strings. */
	private static String[] strings;
	
	/** Images. */
	public static Image titleImage;
	public static Image logoImage;	
	public static Image upImage, numImage;
	public static Image backgroundImage, objectImage;
	public static Image playerImage, tileImage;
	
	/** Music. */
	public static int currentSong = -1;
	public static Player[] players;
	private static String[] songFiles;
	private static int volume = 100;
	
	/** Highscores. */
	public static int[][] scores;
	public static String[][] names;

	private static RecordStore recordStore;
	private static byte scoreCount;
	private static String recordStoreName;

	/** Number of piece sets, one highscore table each. */
	public static byte pieceSetCount = (byte) ( LayerPuzzleCanvas.pieceSetSizes.length );

	/**
	 * Load the images into memory. You can show a progress bar if you want.
	 * 
	 * @param progress
	 *            A progress bar for the loading.
	 */
	public static final void loadImages( ProgressBar progress ) throws IOException {
		// Theme images are numbered from 1, so themeIndex 0 loads "/up1.png". The five images add
		// 25 to the progress bar.
		upImage = Image.createImage( "/up" + ( LayerPuzzleCanvas.themeIndex + 1 ) + ".png" );
		progress.add( 5 );
		numImage = Image.createImage( "/num" + ( LayerPuzzleCanvas.themeIndex + 1 ) + ".png" );
		progress.add( 5 );
		backgroundImage = Image.createImage( "/bg.png" );
		progress.add( 5 );
		objectImage = Image.createImage( "/obj.png" );
		progress.add( 5 );
		playerImage = Image.createImage( "/p.png" );
		progress.add( 5 );
	}
	
	/**
	 * Load the music into memory. You can show a progress bar if you want.
	 * 
	 * @param progress
	 *            A progress bar for the loading.
	 */
	public static final void loadMusic( ProgressBar progress ) {
		songFiles = new String[] { "musicInGame1.mid", "musicTension.mid", "musicTheme.mid" };
		Object obj = new Object();
		InputStream is;
		String[] type = { "audio/midi", "audio/amr" };
		try {
			// Every player is created as MIDI. Any failure is swallowed and leaves later entries
			// null, and the final 30 is still added.
			players = new Player[ songFiles.length ];
			for ( int i = 0; i < songFiles.length; i++ ) {
				is = obj.getClass().getResourceAsStream(
					"/" + songFiles[ i ] );
				players[ i ] = Manager.createPlayer( is, type[ 0 ] );
				players[ i ].realize();
				players[ i ].prefetch();
				players[ i ].setLoopCount( 1 );
				if ( i <= songFiles.length - 1 ) players[ i ].setLoopCount( -1 );
				progress.add( 12 );
			}
			applyVolume();
		} catch ( Exception e ) {
		}
		progress.add( 30 );
	}
	
	public static final void resetSong() {
		currentSong = 0;
	}

	/**
	 * Needs players filled by loadMusic; the first failure silently skips the remaining players.
	 */
	private static void applyVolume() {
		VolumeControl control;
		try {
			for ( int i = 0; i < songFiles.length; i++ ) {
				control = (VolumeControl)players[ i ].getControl(
					"javax.microedition.media.control.VolumeControl" );
				control.setLevel( volume );
			}
 		} catch ( Exception e ) {
		}
	}
	
	/**
	 * Play a song using the index.
	 * 
	 * @param songNumber
	 *            The index of the song.
	 */
	public static final void playSong( int songNumber ) {
		// Stopping first keeps only one song playing. A bad index or a missing player is
		// swallowed, and nothing starts while soundEnabled is false.
		stopAll();
		try {
			Thread.sleep( 100 );
			if ( soundEnabled ) players[ songNumber ].start();
		} catch ( Exception err ) {
		}
	}
	
	/** Stop all songs. */
	public static final void stopAll() {
		// Each player has its own try, so one failure does not stop the others; the count is fixed
		// at three.
		for ( int i = 0; i < 3; i++ ) {
			try {
				players[ i ].stop();
				players[ i ].setMediaTime( -1 );
			} catch ( Exception e ) {}
		}
	}	

	/**
	 * Load the game strings.
	 * 
	 * @throws Exception
	 *             On error.
	 */
	public static final void loadStrings() throws Exception {
		// lang.dat holds an int count followed by that many UTF strings.
		DataInputStream ds = new DataInputStream( ( new Object() ).getClass()
			.getResourceAsStream( "/lang.dat" ) );
		final int count = ds.readInt();
		strings = new String[ count ];
		for ( short i = 0; i < count; i++ ) {
			strings[ i ] = ds.readUTF();
		}
		ds.close();
		ds = null;
		try {
			// Falls back to a fixed string when the property lookup throws.
			version = Game.instance.getAppProperty( "MIDlet-Version" );
		} catch ( Exception e ) {
			version = "1.0.3";
		}
	}
	
	/**
	 * Get a text string.
	 * 
	 * @param index
	 *            The index of the string.
	 * @return The string.
	 */
	public static final String getString( short index ) {
		// Valid only after loadStrings; index must be below the stored count.
		return strings[ index ];
	}

	/**
	 * Initialize highscore system.
	 * 
	 * @param recordStoreName
	 *            The record store name.
	 * @param scores
	 *            How many scores to keep track.
	 */
	public static final void initScores( String recordStoreName, byte scores ) {
		GameData.recordStoreName = recordStoreName;
		scoreCount = scores;
		// Arrays are allocated before loading, so a failed load leaves zero scores and null names.
		GameData.scores = new int[ pieceSetCount ][ scoreCount ];
		names = new String[ pieceSetCount ][ scoreCount ];
		loadScores();
	}

	/**
	 * Load the highscores into memory.
	 */
	private static void loadScores() {
		try {
			recordStore = RecordStore.openRecordStore( recordStoreName, true );
			ByteArrayOutputStream bs = null;
			DataOutputStream ds = null;
			// An empty store is seeded with scores 200, 160, 120, 80 down the table. Names come
			// from defaultNames, so a scoreCount above four throws here and the exception is
			// swallowed.
			if ( recordStore.getNumRecords() == 0 ) {
				final String[] defaultNames = { "NOVA", "BLAZE", "ORBIT", "COMET" };
				bs = new ByteArrayOutputStream();
				ds = new DataOutputStream( bs );
				for ( int i = 0; i < scoreCount; i++ ) {
					ds.writeInt( 200 - 40 * i );
					ds.writeUTF( defaultNames[ i ] );
				}
				byte[] b = bs.toByteArray();
				// Three identical records are added, taking ids 1 to 3.
				recordStore.addRecord( b, 0, b.length );
				recordStore.addRecord( b, 0, b.length );
				recordStore.addRecord( b, 0, b.length );
			}
			ByteArrayInputStream bi = null;
			DataInputStream di = null;
			byte[] b;
			for ( byte i = 0; i < pieceSetCount; i++ ) {
				// Record ids start at 1, so piece set i is read from record i + 1. Each record
				// holds scoreCount pairs of an int score and a UTF name, highest first.
				b = recordStore.getRecord( i + 1 );
				bi = new ByteArrayInputStream( b );
				di = new DataInputStream( bi );
				for ( byte j = 0; j < scoreCount; j++ ) {
					scores[ i ][ j ] = di.readInt();
					names[ i ][ j ] = di.readUTF();
				}
			}
			di.close();
			bi.close();
			recordStore.closeRecordStore();
		} catch ( Exception e ) {
		}
	}

	/**
	 * Save the highscores.
	 * 
	 * @param pieceSet
	 *            The piece set.
	 */
	private static void saveScores( byte pieceSet ) {
		try {
			recordStore = RecordStore.openRecordStore( recordStoreName, true );
			ByteArrayOutputStream bs = null;
			DataOutputStream ds = null;
			bs = new ByteArrayOutputStream();
			ds = new DataOutputStream( bs );
			for ( byte i = 0; i < scoreCount; i++ ) {
				ds.writeInt( scores[ pieceSet ][ i ] );
				ds.writeUTF( names[ pieceSet ][ i ] );
			}
			byte[] b = bs.toByteArray();
			// Only this piece set's record is rewritten, in the layout loadScores reads.
			recordStore.setRecord( pieceSet + 1, b, 0, b.length );
			recordStore.closeRecordStore();
		} catch ( Exception e ) {
		}
	}

	/**
	 * Find the table index of a given score.
	 * 
	 * @param score
	 *            The score.
	 * @param pieceSet
	 *            The piece set.
	 * @return The table index.
	 */
	public static final int findScoreIndex( int score, byte pieceSet ) {
		// Tables run high to low, so this is the slot the score would take. A tie goes above the
		// older entry, and -1 means the score does not qualify.
		for ( byte i = 0; i < scoreCount; i++ ) {
			if ( scores[ pieceSet ][ i ] <= score ) return i;
		}
		return -1;
	}

	/**
	 * Add a new score to the table.
	 * 
	 * @param score
	 *            The score.
	 * @param name
	 *            The name of the player.
	 * @param pieceSet
	 *            The piece set.
	 */
	public static final void addScore( int score, String name, byte pieceSet ) {
		// A score below every entry changes nothing and is not saved.
		for ( int i = 0; i < scoreCount; i++ ) {
			if ( score >= scores[ pieceSet ][ i ] ) {
				// Shifts lower entries down one slot and drops the last entry before the new score
				// is written.
				for ( byte j = (byte)( scoreCount - 1 ); j > i; j-- ) {
					scores[ pieceSet ][ j ] = scores[ pieceSet ][ j - 1 ];
					names[ pieceSet ][ j ] = names[ pieceSet ][ j - 1 ];
				}
				scores[ pieceSet ][ i ] = score;
				names[ pieceSet ][ i ] = name;
				saveScores( pieceSet );
				return;
			}
		}
	}

	/**
	 * Get a text formatted score string.
	 * 
	 * @param pieceSet
	 *            The piece set.
	 * @return The score string.
	 */
	public static final String getScoresText( byte pieceSet ) {
		String s = "";
		for ( byte i = 0; i < scoreCount; i++ ) {
			// One value per line, each followed by a newline.
			s += scores[ pieceSet ][ i ] + "\n";
		}
		return s;
	}

	/**
	 * Get a text formatted name string.
	 * 
	 * @param pieceSet
	 *            The piece set.
	 * @return The name string.
	 */
	public static final String getNamesText( byte pieceSet ) {
		String s = "";
		for ( byte i = 0; i < scoreCount; i++ ) {
			s += names[ pieceSet ][ i ] + "\n";
		}
		return s;
	}

	/**
	 * Save the game settings.
	 * 
	 * @throws Exception
	 *             On error.
	 */
	public static final void saveSettings() throws Exception {
		RecordStore rs = RecordStore.openRecordStore( "gamesettings", true );
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream( bs );
		// Field order must match loadSettings: size byte, gameOver, solidMode, theme byte,
		// showPreview. Settings always live in record 1.
		ds.writeByte( LayerPuzzleCanvas.sizeIndex );
		ds.writeBoolean( LayerPuzzleCanvas.gameOver );
		ds.writeBoolean( LayerPuzzleCanvas.solidMode );
		ds.writeByte( LayerPuzzleCanvas.themeIndex );
		ds.writeBoolean( LayerPuzzleCanvas.showPreview );
		byte[] b = bs.toByteArray();
		if ( rs.getNumRecords() == 0 ) {
			rs.addRecord( b, 0, b.length );
		} else {
			rs.setRecord( 1, b, 0, b.length );
		}
		ds.close();
		bs.close();
		rs.closeRecordStore();
	}

	/**
	 * Load the game settings.
	 * 
	 * @throws Exception
	 *             On error.
	 */
	public static final void loadSettings() throws Exception {
		RecordStore rs = RecordStore.openRecordStore( "gamesettings", true );
		if ( rs.getNumRecords() > 0 ) {
			byte[] b = rs.getRecord( 1 );
			ByteArrayInputStream bi = new ByteArrayInputStream( b );
			DataInputStream di = new DataInputStream( bi );
			LayerPuzzleCanvas.sizeIndex = di.readByte();
			LayerPuzzleCanvas.selectedSize = LayerPuzzleCanvas.sizeIndex;
			LayerPuzzleCanvas.gameOver = di.readBoolean();
			LayerPuzzleCanvas.solidMode = di.readBoolean();
			LayerPuzzleCanvas.themeIndex = di.readByte();
			LayerPuzzleCanvas.showPreview = di.readBoolean();
			di.close();
			bi.close();
			rs.closeRecordStore();
		} else {
			// On a first run there is no record, so only gameOver is set and the other fields keep
			// their values.
			LayerPuzzleCanvas.gameOver = true;
			rs.closeRecordStore();
		}
	}

	/**
	 * Save the game data.
	 * 
	 * @throws Exception
	 *             On error.
	 */
	public static final void saveGame() throws Exception {
		RecordStore rs = RecordStore.openRecordStore( "gamedata", true );
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream( bs );
		// loadGame reads this layout in the same order: level byte, score int, size byte, then
		// blocksLanded, cols, rows and layers as ints (22 bytes), then one byte per cell. A 5x5x10
		// board takes 22 + 250 = 272 bytes.
		ds.writeByte( LayerPuzzleCanvas.level );
		ds.writeInt( LayerPuzzleCanvas.score );
		ds.writeByte( LayerPuzzleCanvas.selectedSize );
		ds.writeInt( LayerPuzzleCanvas.blocksLanded );
		ds.writeInt( LayerPuzzleCanvas.boardCols );
		ds.writeInt( LayerPuzzleCanvas.boardRows );
		ds.writeInt( LayerPuzzleCanvas.boardLayers );
		// Cells go top layer first, then rows, then columns; loadGame walks the same order.
		for ( int k = LayerPuzzleCanvas.boardLayers - 1; k >= 0; k-- ) {
			for ( int j = 0; j < LayerPuzzleCanvas.boardRows; j++ ) {
				for ( int i = 0; i < LayerPuzzleCanvas.boardCols; i++ ) {
					ds.writeBoolean( LayerPuzzleCanvas.getCell( i, j, k ) );
				}
			}
		}
		byte[] b = bs.toByteArray();
		if ( rs.getNumRecords() == 0 ) {
			rs.addRecord( b, 0, b.length );
		} else {
			rs.setRecord( 1, b, 0, b.length );
		}
		ds.close();
		bs.close();
		rs.closeRecordStore();
	}

	/**
	 * Load the saved game.
	 * 
	 * @throws Exception
	 *             On error.
	 */
	public static final void loadGame() throws Exception {
		RecordStore rs = RecordStore.openRecordStore( "gamedata", true );
		if ( rs.getNumRecords() > 0 ) {
			byte[] b = rs.getRecord( 1 );
			ByteArrayInputStream bi = new ByteArrayInputStream( b );
			DataInputStream di = new DataInputStream( bi );
			LayerPuzzleCanvas.level = di.readByte();
			LayerPuzzleCanvas.score = di.readInt();
			LayerPuzzleCanvas.selectedSize = di.readByte();
			LayerPuzzleCanvas.sizeIndex = LayerPuzzleCanvas.selectedSize;
			LayerPuzzleCanvas.blocksLanded = di.readInt();
			LayerPuzzleCanvas.boardCols = di.readInt();
			LayerPuzzleCanvas.boardRows = di.readInt();
			LayerPuzzleCanvas.boardLayers = di.readInt();
			// The grid is rebuilt to the stored dimensions before any cell is set.
			LayerPuzzleCanvas.grid = new boolean[ LayerPuzzleCanvas.boardCols * LayerPuzzleCanvas.boardRows * LayerPuzzleCanvas.boardLayers ];
			for ( int k = LayerPuzzleCanvas.boardLayers - 1; k >= 0; k-- ) {
				for ( int j = 0; j < LayerPuzzleCanvas.boardRows; j++ ) {
					for ( int i = 0; i < LayerPuzzleCanvas.boardCols; i++ ) {
						LayerPuzzleCanvas.setCell( i, j, k, di.readBoolean() );
					}
				}
			}
			di.close();
			bi.close();
		}
		// With no saved game, the board state is left unchanged.
		rs.closeRecordStore();
	}

} // class GameData
