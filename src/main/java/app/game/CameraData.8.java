package app.game;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class CameraData extends GameBase implements ScreenListener
{
	public static PoolGame controller;
	public static boolean commentaryEnabled;
	public static boolean active;
	public static int currentPlayer;
	public static int selectedIndex;
	public static int[] scores;
	public static int currentPlayer2;
	public static int inningsCount;
	public static AnimationSet fontMedium;
	public static AnimationSet fontSmall;
	public static AnimationSet ballAnims;
	public static BitmapFont font;
	public static int[][] breakStats;
	public static String the_item;
	public static int currentTurn;
	public static int maxPlayers;
	public static ItemPanel mainMenu;
	public static ItemPanel replayMenu;
	public int stateVersion;
	public static int lastBall;
	public static byte[] ballImageData;
	public static int bestProgress;
	private static byte[] savedData;
	public static Vector currentReplay;
	private static Vector bestReplay;
	
	static 
	{
		commentaryEnabled = false;
		active = false;
		currentPlayer = 0;
		selectedIndex = -1;
		scores = new int[2];
		currentPlayer2 = 1;
		inningsCount = 0;
		breakStats = new int[3][6];
		the_item = new String();
		currentTurn = 1;
		maxPlayers = 2;
		mainMenu = new ItemPanel();
		replayMenu = new ItemPanel();
		lastBall = -1;
		bestProgress = 0;
		currentReplay = new Vector();
		bestReplay = new Vector();
	}

	public CameraData() {
		stateVersion = 0;
	}

public static void chooseCommentary( int ballType )
{
	if (!commentaryEnabled)
	{
	return;
	}

	// Outer switch picks the speaker, inner switch the line
	switch (maxPlayers) {
		case 0:
			switch (ballType) {
				case 0: the_item = "GOOD RUN THERE JULIAN, KEEP IT UP"; break;
				case 1: the_item = "YOU'LL MISS SOON. I CAN FEEL IT"; break;
				case 2: the_item = "GOD DAMN IT JULIAN, YOU HAD IT!"; break;
				case 3: the_item = "HA HA! CHOKED RIGHT AT THE END"; break;
				case 4: the_item = "CONCENTRATE NOW JULIAN, DON'T MESS UP!"; break;
				case 5: the_item = "I BET YOU'RE THE CHOKING TYPE VINNY!"; break;
				case 6: the_item = ""; break;
				default: the_item = ""; break;
			}
			break;
		case 1:
			switch (ballType) {
				case 0: the_item = "WOW, I CAN'T MISS"; break;
				case 1: the_item = "HEY, GIVE ME A CHANCE!"; break;
				case 2: the_item = "OOH! THOUGHT I BEAT YOU THERE"; break;
				case 3: the_item = "AH, UNLUCKY VINNY"; break;
				case 4: the_item = "CAREFULLY DOES IT"; break;
				case 5: the_item = "BEST OF LUCK!"; break;
				case 6: the_item = ""; break;
				default: the_item = ""; break;
			}
			break;
		case 2:
			switch (ballType) {
				case 0: the_item = "IT'S LIKE A BAD DREAM ISN'T IT? IT JUST KEEPS GETTING WORSE AND WORSE!"; break;
				case 1: the_item = "I HOPE THAT'S THE LAST BALL YOU'LL POT TODAY"; break;
				case 2: the_item = "AGGGGHH! I DON'T BELIEVE IT!"; break;
				case 3: the_item = "CHOKER!"; break;
				case 4: the_item = "GAMEOVER!"; break;
				case 5: the_item = "TOUGH SHOT THIS"; break;
				case 6: the_item = ""; break;
				default: the_item = ""; break;
			}
			break;
		case 3:
			switch (ballType) {
				case 0: the_item = ""; break;
				case 1: the_item = ""; break;
				case 2: the_item = ""; break;
				case 3: the_item = ""; break;
				case 4: the_item = ""; break;
				case 5: the_item = ""; break;
				case 6: the_item = "PSSST! MISS IT VINNY!"; break;
				default: the_item = ""; break;
			}
			break;
		case 4:
			switch (ballType) {
				case 0: the_item = ""; break;
				case 1: the_item = ""; break;
				case 2: the_item = ""; break;
				case 3: the_item = ""; break;
				case 4: the_item = ""; break;
				case 5: the_item = ""; break;
				case 6: the_item = "PSSST! NAIL IT NOW VINNY!"; break;
				default: the_item = ""; break;
			}
			break;
		case 5:
			switch (ballType) {
				case 0: the_item = "YOU ENJOYING THIS SARAH?!"; break;
				case 1: the_item = "STOP SHOWING OFF FOR YOUR GIRLFRIEND"; break;
				case 2: the_item = "DAMN! I NEVER MISS!"; break;
				case 3: the_item = "SEE HOW YOUR FELLA IS A CHOKER!"; break;
				case 4: the_item = "IT'S ALL OVER!"; break;
				case 5: the_item = "DID I MENTION HOW UNLUCKY SARAH IS?"; break;
				case 6: the_item = ""; break;
				default: the_item = ""; break;
			}
			break;
		case 6:
			switch (ballType) {
				case 0: the_item = "ARE YOU TIRED OF WATCHING KID?"; break;
				case 1: the_item = "YOUR LUCK WILL RUN OUT SOON"; break;
				case 2: the_item = ""; break;
				case 3: the_item = ""; break;
				case 4: the_item = ""; break;
				case 5: the_item = ""; break;
				case 6: the_item = ""; break;
				default: the_item = ""; break;
			}
			break;
		case 7:
			switch (ballType) {
				case 0: the_item = "WHY ARE YOU STILL HERE KID?"; break;
				case 1: the_item = "I'LL BET YOU CAN'T DO THAT AGAIN"; break;
				case 2: the_item = ""; break;
				case 3: the_item = ""; break;
				case 4: the_item = ""; break;
				case 5: the_item = ""; break;
				case 6: the_item = ""; break;
				default: the_item = ""; break;
			}
			break;
		case 8:
			switch (ballType) {
				case 0: the_item = "OH MY! I'VE NEVER DONE THAT BEFORE!"; break;
				case 1: the_item = "WOW! YOU'RE EVER SO GOOD!"; break;
				case 2: the_item = "OOH! THAT WAS NEARLY MY FIRST WIN EVER"; break;
				case 3: the_item = "OH DEAR! THERE MUST BE SOMETHING WRONG WITH THE TABLE"; break;
				case 4: the_item = "I'VE NEVER POTTED THE 9 BEFORE"; break;
				case 5: the_item = "GOOD LUCK TIGER!"; break;
				case 6: the_item = ""; break;
				default: the_item = ""; break;
			}
			break;
		case 9:
			switch (ballType) {
				case 0: the_item = "HA! YOU LOOK SURPRISED?!"; break;
				case 1: the_item = "HURRY UP AND GIVE ME A GO!"; break;
				case 2: the_item = "GOD DAMN, I NEVER MISS THOSE"; break;
				case 3: the_item = "UNLUCKY VINNY, I WON'T GIVE YOU ANOTHER CHANCE!"; break;
				case 4: the_item = "I'LL MAKE THIS QUICK AND PAINLESS"; break;
				case 5: the_item = "YOU WOULDN'T GO BEATING ME NOW WOULD YOU?"; break;
				case 6: the_item = ""; break;
				default: the_item = ""; break;
			}
			break;
		case 10:
			switch (ballType) {
				case 0: the_item = "JOLLY GOOD PLAY ROGER!"; break;
				case 1: the_item = "PSSST! EASE UP VINNY!"; break;
				case 2: the_item = "GOSH! HOW DREADFULLY UNLUCKY ROGER!"; break;
				case 3: the_item = "OOPS! UNLUCKY VINNY!"; break;
				case 4: the_item = "BEST OF LUCK ROGER! "; break;
				case 5: the_item = "PSSST! DON'T POT THIS VINNY!"; break;
				case 6: the_item = ""; break;
				default: the_item = ""; break;
			}
			break;
		case 11:
			switch (ballType) {
				case 0: the_item = "TERRIFIC STUFF THIS I'M PLAYING"; break;
				case 1: the_item = "JOLLY GOOD VINNY!"; break;
				case 2: the_item = "GOSH DARN IT!"; break;
				case 3: the_item = "OH MY VINCENT! WHAT AN UNFORTUNATE MISS"; break;
				case 4: the_item = "THIS WILL BE A DODDLE!"; break;
				case 5: the_item = "BEST OF LUCK OLD MUCKER!"; break;
				case 6: the_item = ""; break;
				default: the_item = ""; break;
			}
			break;
		case 12:
			switch (ballType) {
				case 0: the_item = "ARE YOU TAKING NOTES? CAUSE I'M TAKING YOURS!"; break;
				case 1: the_item = "I'D LIKE TO SEE YOU DO THAT AGAIN"; break;
				case 2: the_item = "AGH! THERE'S A ROLL ON THIS TABLE"; break;
				case 3: the_item = "PRESSURE CAN CHANGE A MAN"; break;
				case 4: the_item = "WELL VINNY, IT WAS A PLEASURE BEATING YOU..."; break;
				case 5: the_item = "HEY, IS THAT SARAH BEING HIT ON!?"; break;
				case 6: the_item = ""; break;
				default: the_item = ""; break;
			}
			break;
		case 13:
			switch (ballType) {
				case 0: the_item = "HOW DO YOU LIKE THAT?!"; break;
				case 1: the_item = "THAT WAS EASY"; break;
				case 2: the_item = "I DON'T BELIEVE IT. I'VE NEVER SEEN THE LIKE"; break;
				case 3: the_item = "HAHAHA! I ENJOYED THAT"; break;
				case 4: the_item = "IT'S GOING STRAIGHT DOWN"; break;
				case 5: the_item = "DO ME A FAVOUR AND MISS!"; break;
				case 6: the_item = ""; break;
				default: the_item = ""; break;
			}
			break;
		case 14:
			switch (ballType) {
				case 0: the_item = "WATCH AND LEARN VINNY"; break;
				case 1: the_item = "I SEE I'VE TAUGHT YOU WELL. TOO WELL!"; break;
				case 2: the_item = "EVEN THE BEST MISS OCCASIONALLY"; break;
				case 3: the_item = "POOR SHOT VINNY"; break;
				case 4: the_item = "LET'S SETTLE THIS"; break;
				case 5: the_item = "YOU COULDN'T FIND BIG TIME IF YOU HAD A ROAD MAP!"; break;
				case 6: the_item = ""; break;
				default: the_item = ""; break;
			}
			break;
		default: the_item = ""; break;
	}
}

public final void save( DataOutputStream stream )
{
	goBack();
	try
	{	
		if( !isPlaying() || PoolStarGame.gameMode == 4 )
		{
		stream.writeBoolean( false ); //playing = false
		return;
		}
		stream.writeBoolean( true ); //playing = true
		if ( controller.state == 6 )
		{
		controller.loadState( savedData );
		}
		if ( controller.state == 4 )
		{
		controller.loadState( ballImageData );
		PoolGame.shotTicks--;
		}
		stream.writeInt( selectedIndex );
		stream.writeBoolean( commentaryEnabled );
		stream.writeBoolean( active );
		stream.writeInt( PoolGame.turnMode );
		stream.writeInt( currentPlayer );
		stream.writeInt( currentPlayer2 );
		stream.writeInt( scores[ 0 ] );
		stream.writeInt( scores[ 1 ] );
		stream.writeInt( PoolGame.playMode );
		stream.writeInt( PoolGame.levelIndex );
		stream.writeBoolean( PoolGame.turnOver );
		stream.writeInt( PoolGame.shotTicks );
		stream.writeInt( PoolGame.shotPoints );
		stream.writeInt( PoolGame.hintTicks );
		stream.writeInt( PoolGame.playerCount );
		int foo = 2;
		while ( foo < PoolGame.playerCount )
		{
		stream.writeInt( PoolGame.playerScore[ foo ] );
		foo++;
		}
		if ( PoolGame.turnMode == 2 )
		{
		stream.writeInt( PoolGame.ballLimit );
		}
		if ( PoolGame.turnMode != 4 && PoolGame.turnMode != 3 )
		{
		PoolGame.writePhysics( stream );
		PoolGame.writeFlags( stream );
		PoolGame.writeTable( stream );
		}
		foo = 0;
		while ( foo < 6 )
		{
		stream.writeInt( breakStats[ 0 ][ foo ] );
		stream.writeInt( breakStats[ 1 ][ foo ] );
		foo++;
		}
		stream.writeInt( bestProgress );
		stream.writeInt( maxPlayers );
		stream.writeInt( currentTurn );
		stream.writeInt( PoolGame.foulThreshold );
		GameApp.saveReplay( "CurrentReplay", 11 );
		Vector temp = new Vector();
		copyVector( currentReplay, temp );
		copyVector( bestReplay, currentReplay );
		GameApp.saveReplay( "BestBreak", 10 );
		copyVector( temp, currentReplay );
	}
	catch ( Exception e )
	{
	e.printStackTrace();
	}
}

public final void load( DataInputStream stream ) throws IOException
{
	try
	{
		boolean playing = stream.readBoolean();
		if ( playing )
		{
		int index = stream.readInt();
		commentaryEnabled = stream.readBoolean();
		active = stream.readBoolean();
		PoolGame.turnMode = stream.readInt();
		int ballsDown = stream.readInt();
		currentPlayer2 = stream.readInt();
		scores[ 0 ] = stream.readInt();
		scores[ 1 ] = stream.readInt();
		PoolGame.playMode = stream.readInt();
		int level = stream.readInt();
		PoolGame.setLevel( level );
		startLevel( index );
		selectLevel( ballsDown );
		PoolGame.turnOver = stream.readBoolean();
		if ( ( PoolGame.shotTicks = stream.readInt() ) < 0 )
		{
		PoolGame.shotTicks = 0;
		}
		PoolGame.shotPoints = stream.readInt();
		PoolGame.hintTicks = stream.readInt();
		PoolGame.playerCount = stream.readInt();
		int foo = 2;
		while ( foo < PoolGame.playerCount )
		{
		PoolGame.playerScore[ foo ] = stream.readInt();
		foo++;
		}
		if ( PoolGame.turnMode == 2 )
		{
		PoolGame.ballLimit = stream.readInt();
		}
		if ( PoolGame.turnMode != 4 && PoolGame.turnMode != 3 )
		{
		controller.readPhysics( stream );
		PoolGame.readFlags( stream );
		PoolGame.readTable( stream );
		controller.setState( 0 );
		}
		foo = 0;
		while ( foo < 6 )
		{
		breakStats[ 0 ][ foo ] = stream.readInt();
		breakStats[ 1 ][ foo ] = stream.readInt();
		foo++;
		}
		bestProgress = stream.readInt();
		maxPlayers = stream.readInt();
		currentTurn = stream.readInt();
		PoolGame.foulThreshold = stream.readInt();
		GameApp.loadReplay( 10 );
		copyVector( currentReplay, bestReplay );
		GameApp.loadReplay( 11 );
		if ( PoolGame.shotTicks == 0 && PoolGame.canShoot )
		{
		PoolGame.resumeShot = true;
		}
		}
	}
	catch ( Exception e ) 
	{
	e.printStackTrace();
	}
}

private static void setStat( int type, int index, int value )
{
	breakStats[ type ][ index ] = value;
}

public static void incrementStat( int type, int index, int delta )
{
	setStat( type, index, breakStats[ type ][ index ] + 1 );
}

public static void updateBest( int type, int index, int value )
{
	if ( value > breakStats[ 0 ][ index ] )
	{
	setStat( 0, index, value );
	}
}

public static void mergeStats( int type, int src )
{
	int foo = 0;
	while ( foo < 4 )
	{
	setStat( type, foo, breakStats[ type ][ foo ] + breakStats[ src ][ foo ] );
	foo++;
	}
	foo = 4;
	while ( foo < 6 )
	{
	if ( breakStats[ src ][ foo ] > breakStats[ type ][ foo ] )
	{
	setStat( type, foo, breakStats[ src ][ foo ] );
	}
	foo++;
	}
}

public static void clearStats( int type )
{
	int i = 0;
	while ( i < 6 )
	{
	breakStats[ type ][ i ] = 0;
	i++;
	}
}
}
