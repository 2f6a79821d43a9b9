import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
    public int offsetX, offsetY; 
    int state;
    private Thread gameThread;
    public int score;    
    protected int level2;
    private InputStream[] resourceStreams;
    public int selectedIndex;
    public int[] cellFlags;    
    static int[][] layoutRows;    
    static boolean busy;
    static long idleTime;
    static int phase;
    static int baseIndex;
    static int frameCounter2;
    static int coins;
    static int activeCount;    
    static int currentIndex;
    static int elapsed;    
    static int panelSize;
    static int itemWidth;    
    static final char[] glyphs;
    static int[] cellVisited;    
    static int[] bufferB;
    static int[][] collisionGrid;    
    static int[] labelWidths;
    static int[] health2;
    static int[][] layers;
    static int[] ammo2;
    public static Image[] iconImages2;
    public static int[] boxes;
    public static int[] stateFlags;
    public static int[] barTable;
    public static int[] blinkTable;
    public static int[] eventTable;    
    public static int[] blockedAreas;
    public static int[] effects;
    public static int[] listTable;
    public static int[] bonusData;
    public static int[][] tileFlags;    
    public static int[] conditionResults;
    public static int[] scoreTable;
    public static int[] operands;    
    public static int[] effectParticles;
    public static int effectOriginX, effectOriginY;
    public static boolean effectActive;
    public static byte[] byteBuffer;
    static byte bitsA, bitsB;
    
    
    
    private static boolean isFlagSet()
    {
        if ( ( stateFlags[ 0 ] & 0x4000 ) != 0 )
                return true;
        return false;
    }
    
    /**
     * Awards 10 points per active box per unit of amount. boxes records are 22 ints, and bit 0 of
     * the first marks a box active. For example, 3 active boxes and amount 2 give 60. The total is
     * added to stateFlags[10] even when all 16 popup slots are in use and nothing is shown.
     */
    public static void spawnEffect( int amount, int x, int y )
    {
        if ( amount == 0 )
            return;
        int count = 0;
        for ( int k = 0; k < boxes.length; k += 22 )
                if ( ( boxes[ k + 0 ] & 0x1 ) != 0)
                        count++;
        int points = 10 * count * amount;
        int slot;
        // bufferB holds 16 popups of 8 ints: 0 points, 1 frames left (0 means free), 2-3 position
        // in 16.16, 4-5 acceleration, 6-7 velocity.
        for ( slot = 0; slot < 16 && bufferB[ ( slot << 3 ) + 1 ] != 0; slot++ )
                ;
        if ( slot != 16 )
        {
            bufferB[ ( slot << 3 ) + 1 ] = 16;
            bufferB[ ( slot << 3 ) + 0 ] = points;
            bufferB[ ( slot << 3 ) + 2 ] = x << 16;
            bufferB[ ( slot << 3 ) + 3 ] = y << 16;
            // Angles from 90 to 269 degrees have a cosine at or below zero, so popups start upward
            // or sideways, spreading either way.
            int angle = GameUtil.randomInt( 180 ) + 90;
            // sinFixed is scaled by 1024, so << 6 gives one pixel per frame in 16.16 (1024 << 6 =
            // 65536). The random part adds up to about half a pixel; vy uses twice that scale.
            int vx = ( sinFixed( angle ) << 6 ) + sinFixed( angle ) * GameUtil.randomInt( 32 );
            int vy = ( cosFixed( angle ) << 7 ) + cosFixed( angle ) * GameUtil.randomInt( 64 );
            bufferB[ ( slot << 3 ) + 6 ] = vx;
            bufferB[ ( slot << 3 ) + 7 ] = vy;
            // 0x8000 is half a pixel per frame squared, pulling the popup down.
            bufferB[ ( slot << 3 ) + 5 ] = 0x8000;
        }
        stateFlags[ 10 ] += points;    
    }
    
    private static void drawScore( Graphics g )
    {
        for ( int i = 0; i < 16; i++ )
                if ( bufferB[ ( i << 3 ) + 1 ] != 0 )
                {
                    int px = bufferB[ ( i << 3 ) + 2 ] >> 16;
                    int py = bufferB[ ( i << 3 ) + 3 ] >> 16;
                    String text = "" + bufferB[ ( i << 3 ) + 0 ];
                    for ( int j = 0; j < text.length(); j++ )
                    {
                        int digit = text.charAt( j ) - '0';
                        g.setClip( px, py, 7, 8 );
                        // iconImages2[3] is a strip of 7-pixel digit glyphs. The 7x8 clip shows
                        // one glyph while the strip is shifted left by digit × 7.
                        g.drawImage( iconImages2[ 3 ], px - digit * 7, py, Graphics.TOP | Graphics.LEFT );
                        px += 7;
                    }
                }
    }
    
    private static void updateParticles()
    {
        for ( int i = 0; i < 16; i++ )
                if ( bufferB[ ( i << 3 ) + 1 ] != 0 )
                {
                    bufferB[ ( i << 3 ) + 1]--;
                    bufferB[ ( i << 3 ) + 2 ] += bufferB[ ( i << 3 ) + 6 ];
                    bufferB[ ( i << 3 ) + 3 ] += bufferB[ ( i << 3 ) + 7 ];
                    // Velocity changes after the move, so the first frame uses the launch
                    // velocity.
                    bufferB[ ( i << 3 ) + 6 ] += bufferB[ ( i << 3 ) + 4 ];
                    bufferB[ ( i << 3 ) + 7 ] += bufferB[ ( i << 3 ) + 5 ];
                }
    }
    
    /**
     * k is an offset into bonusData (7 ints per entry), not an entry number. Only one entry stays
     * active: every active entry is stopped first and its linked tile loses bit 2.
     */
    public final void activateEntity( int k )
    {
        for ( int k2 = 0; k2 < bonusData.length; k2 += 7 )
                if ( ( bonusData[ k2 + 0 ] & 0x1 ) != 0 )
                {
                    // Clears bit 0 and bits 2-7, keeping bit 1 and everything above the low byte.
                    bonusData[ k2 + 0 ] &= ~0xfd;
                    if ( bonusData[ k2 + 5 ] != 0 )
                            tileFlags[ bonusData[ k2 + 5 ] >> 16 & 0xffff ][ sumBlockSizes( bonusData[ k2 + 5 ] ) + 0 ] &= ~2;
                }

        // Entries flagged 0x1000000 need the store open; otherwise the sequence ends as if it had
        // finished.
        if ( ( bonusData[ k + 0 ] & 0x1000000 ) != 0 )
                if ( !isStoreOpen() )
                {
                    phase = 128;
                    baseIndex = 0;
                    currentIndex = -1;
                    return;
                }
            
        currentIndex = k;
        layoutText();
            
        resetScroll( 0 );
        // Bit 0 marks the entry active, and bit 2 makes it wait for busy to clear.
        bonusData[ k + 0 ] |= 0x5;
        busy = true;
        elapsed = 0;
        playTone( 6553 );
        setMode( 32, 0 );
    }
    
    /**
     * Sizes the panel for currentIndex. With bit 0x20000000, the width fits the text plus 8 px
     * padding, capped at 168, and the height fits the line count. For example, text 100 px wide
     * gives itemWidth 108 and wraps at 100. Otherwise the panel is 168 wide and 5 lines tall.
     */
    private void layoutText()
    {
        String text = getText( bonusData[ currentIndex + 3 ] );
        if ( ( bonusData[ currentIndex + 0 ] & 0x20000000 ) != 0 )
                itemWidth = min( measureString( text ) + 8, 168 );
        else
                itemWidth = 168;
        wrapText( 0, text, itemWidth - 8 );
        int fontHeight = getFontHeight();
        if ( ( bonusData[ currentIndex + 0 ] & 0x20000000 ) != 0 )
                panelSize = fontHeight * lineCount( 0 ) + 6;
        else
                panelSize = fontHeight * 5 + 6;
    }
    
    /**
     * Steps the active entry through its states each frame: 0x4 waits for busy to clear, 0x8 runs
     * a timer, 0x20 waits for input, 0x10 runs a timer, and 0x40 ends. Nothing happens unless
     * phase has bit 0x20.
     */
    private void updateEntityStates( long elapsedTime, long held, long pressed )
    {
        if ( ( phase & 0x20 ) == 0 )
                return;
        for ( int i = 0; i < bonusData.length; i += 7 )
                if ( ( bonusData[ i + 0 ] & 0x1 ) != 0 )
                    switch ( baseIndex )
                    {	  
                        // In baseIndex 1, confirm moves the entry to its closing timer and returns
                        // to baseIndex 0.
                        case 1:
                            if ( idleTime > 5000L )
                            {
                                setMode( 32, 2 );
                            } else if ( ( pressed & 0x100020L ) != 0L )
                            {
                                bonusData[ i + 0 ] &= ~0x20;
                                bonusData[ i + 0 ] |= 0x10;
                                playTone( 6553 );
                                baseIndex = 0;
                            }
                            break;

                        case 0:
                        default:
                                
                            if ( ( bonusData[ i + 0 ] & 0x4 ) != 0 )
                            {
				if ( !busy )
                                {
                                    bonusData[ i + 0 ] &= ~0x4;
                                    // Entries with any of bits 0x7c00 go through the timed 0x8
                                    // state first; the rest wait for input at once.
                                    if ( ( bonusData[ i + 0 ] & 0x7c00 ) != 0 )
                                    {
                                        bonusData[ i + 0 ] |= 0x8;
                                    } else
                                    {
                                        bonusData[ i + 0 ] |= 0x20;
                                    }
                                }
                                break;
                            }
                            if ( ( bonusData[ i + 0 ] & 0x8 ) != 0 )
                            {
                                if ( isTimerDone( elapsedTime ) )
                                {
                                    bonusData[ i + 0 ] &= ~0x8;
                                    bonusData[ i + 0 ] |= 0x20;
                                    // The linked tile keeps bit 2 while the entry is shown, and
                                    // every exit path clears it.
                                    if ( bonusData[ i + 5 ] != 0 )
                                            tileFlags[ bonusData[ i + 5 ] >> 16 & 0xffff ][ sumBlockSizes( bonusData[ i + 5 ] ) + 0 ] |= 2;
                                }
                                break;                                
                            }
                            if ( ( bonusData[ i + 0 ] & 0x20 ) != 0 )
                            { // waiting for user input
                                if ( ( held & 0x80100L ) != 0L )
                                {
                                    scrollDown( 0 );
                                    idleTime = 0L;
                                }
                                if ( ( held & 0x40004L ) != 0L )
                                {
                                    scrollUp( 0 );
                                    idleTime = 0L;
                                }
                                elapsed += elapsedTime;
                                // Precedence makes this pressed || (auto flag && elapsed > 800),
                                // so entries flagged 0x90000000 advance by themselves only after
                                // 800 ms. elapsed is reset only by activateEntity.
                                if ( ( pressed & 0x100020L ) != 0L || ( ( bonusData[ i + 0 ] & 0x90000000 ) != 0 ) && elapsed > 800 )
                                {
                                    bonusData[ i + 0 ] &= ~0x20;
                                    bonusData[ i + 0 ] |= 0x10;
                                    playTone( 6553 );
                                } else if ( idleTime > 10000L )
                                {
                                    setMode( 32, 1 );
                                }
                                break;                                
                            }
                            if ( ( bonusData[ i + 0 ] & 0x10 ) != 0 )
                            {
                                if ( isTimerDone( elapsedTime ) )
                                {
                                    bonusData[ i + 0 ] &= ~0x10;
                                    bonusData[ i + 0 ] |= 0x40;
                                    // A nonzero field 4 chains to another entry. This one ends at
                                    // once, skipping the 0x40 state, and the linked one is
                                    // activated.
                                    if ( bonusData[ i + 4 ] != 0 )
                                    {
                                        bonusData[ i + 0 ] &= ~0x40;
                                        bonusData[ i + 0 ] &= ~0x1;
                                        bonusData[ i + 0 ] |= 0x80;
                                        if ( bonusData[ i + 5 ] != 0 )
                                                tileFlags[ bonusData[ i + 5 ] >> 16 & 0xffff ][ sumBlockSizes( bonusData[ i + 5 ] ) + 0 ] &= ~2;
                                        activateEntity( sumBlockSizes( bonusData[ i + 4 ] ) );
                                    }
                                }
                                break;
                            }
                            if ( ( bonusData[ i + 0 ] & 0x40 ) != 0 && !busy )
                            {
                                bonusData[ i + 0 ] &= ~0x40;
                                bonusData[ i + 0 ] &= ~0x1;
                                bonusData[ i + 0 ] |= 0x80;
                                if ( bonusData[ i + 5 ] != 0 )
                                        tileFlags[ bonusData[ i + 5 ] >> 16 & 0xffff ][ sumBlockSizes( bonusData[ i + 5 ] ) + 0 ] &= ~2;
                                currentIndex = -1;
                                phase = 128;
                                baseIndex = 0;
                            }
                            break;
                    }
    }
    
    /**
     * Runs each record of listTable in turn. A record holds flags (bit 0 enabled, bit 1 one-shot),
     * the word count of its condition, the word count of its actions, then the condition words
     * from pc + 3 and the action words after them.
     */
    private void runScript()
    {
        if ( listTable.length == 0 )
                return;

        int pc = 0, k, end;
        for ( int script = 0xe0000; pc < listTable.length; script++ )
        {            

            boolean conditionResult = false;
            if ( ( listTable[ pc + 0 ] & 0x1 ) != 0 )
            {
                int numClauses = listTable[ pc + 1 ];
                int stack = 0;
                // numClauses counts words, not clauses. An operator token takes one word; a
                // comparison clause takes five (opcode, reference, field offset, two operands).
                for ( int i = 3; i < 3 + numClauses; )
                {                    
                    int actionData;
                    // Words with either low bit set are operators, where 1 is AND and 2 is OR.
                    // They are marked with the top bit so they can't be mistaken for clause
                    // results 0 and 1.
                    if ( ( ( actionData = listTable[ pc + i ] ) & 0x3 ) != 0 )
                    {
                            // logical operator token
                            conditionResults[ stack++ ] = 0x80000000 | actionData;
                            i++;
                    }
                    else
                            {
                                int index = listTable[ pc + i + 1 ];
                                int indexBlock = sumBlockSizes( index );
                                boolean clauseResult;
                                // Bits 0x7fc pick the test. Code 4 masks field 0 and compares it
                                // with the value; any other code goes to compareOp on the chosen
                                // field. Flags 0x1000 and 0x2000 rescale the operands first, and
                                // 0x4000 also requires the next field to pass against operand 1.
                                switch ( actionData & 0x7fc )
                                    {
                                    default:
                                        int k2 = listTable[ pc + i + 2 ];
                                        operands[ 0 ] = listTable[ pc + i + 3 ];
                                        operands[ 1 ] = listTable[ pc + i + 4 ];
                                        if ( ( actionData & 0x1000 ) != 0 )
                                                scaleEntry( operands, 0 );
                                        if ( ( actionData & 0x2000 ) != 0 )
                                        {
                                            doubleEntry( operands, 0 );
                                            doubleEntry( operands, 1 );
                                        }
                                        clauseResult = compareOp( actionData, tileFlags[ index >> 16 & 0xffff ][ indexBlock + k2 ], operands[ 0 ] );
                                        if ( ( actionData & 0x4000 ) != 0 )
                                                clauseResult &= compareOp( actionData, tileFlags[ index >> 16 & 0xffff ][ indexBlock + k2 + 1 ], operands[ 1 ] );
                                        break;
                                        
                                    case 4:
                                        int value = listTable[ pc + i + 3 ];
                                        int mask = listTable[ pc + i + 4 ];
                                        clauseResult = ( tileFlags[ index >> 16 & 0xffff ][ indexBlock + 0 ] & mask ) == value;
                                        break;
                                    }
                                conditionResults[ stack++ ] = clauseResult ? 1 : 0;
                                i += 5;
                            }
                }
                int v1 = 0;
                int[] ptr = conditionResults;
                int[] ptr2 = scoreTable;






                // Entries are in postfix order, each operator after its two values, so three
                // entries are value, value, operator.
                if ( stack == 1 )
                {
                    v1 = ptr[ 0 ] == 1 ? 1 : 0;
                } else
                if ( stack == 3 )
                {
                    if ( ptr[ 2 ] == 0x80000002 )
                            v1 = ( ptr[ 0 ] | ptr[ 1 ] ) == 1 ? 1 : 0;
                    else
                            v1 = ( ptr[ 0 ] & ptr[ 1 ] ) == 1 ? 1 : 0;
                } else
                {
                    // reduce (value, value, operator) triples until one value remains
                    int h;
                    while ( stack != 0 ) 
                        if ( stack == 1 )
                        {
                            v1 = ptr[ 0 ] == 1 ? 1 : 0;
                            stack = 0;
                        } else
                        {
                            h = 0;
                            int k3 = 0;
                            while ( h < stack ) 
                            {
                                int i1 = ptr[ h ];
                                int j1 = ptr[ h + 1 ];
                                int k1 = ptr[ h + 2 ];
                                int l1 = 0;
                                if ( ( i1 & 0x80000000 ) != 0 || ( j1 & 0x80000000 ) != 0 || ( k1 & 0x80000000 ) != 0x80000000 )
                                {
                                    // Anything that is not a plain value-value-operator triple is
                                    // copied through unchanged.
                                    for ( ; h < stack && ( ( ptr2[ k3++ ] = ptr[ h++ ] ) & 0x80 ) != 128; );
                                } else
                                {
                                    switch ( k1 & 0x7fffffff )
                                    {
                                    case 1:
                                        l1 = i1 & j1;
                                        break;

                                    case 2:
                                        l1 = i1 | j1;
                                        break;
                                    }
                                    ptr2[ k3++ ] = l1;
                                    h += 3;
                                }
                            }
                            stack = k3;
                            // conditionResults and scoreTable swap roles on each pass, so
                            // scoreTable is overwritten whenever a condition has more than three
                            // entries.
                            int[] ptr3 = ptr;
                            ptr = ptr2;
                            ptr2 = ptr3;
                        }
                }
                conditionResult = v1 != 0;
            }
            if ( conditionResult )
            {
                // One-shot records disable themselves on their first match, so later runs skip
                // their actions.
                if ( ( listTable[ pc + 0 ] & 0x2 ) != 0 )
                        listTable[ pc + 0 ] &= ~0x1;
                for ( k = pc + 3 + listTable[ pc + 1 ], end = k + listTable[ pc + 2 ]; k < end; )
                {
                    int actionData = listTable[ k + 0 ];
                    int index = listTable[ k + 1 ];
                    int k4 = listTable[ k + 2 ];
                    operands[ 0 ] = listTable[ k + 3 ];
                    operands[ 1 ] = listTable[ k + 4 ];
                    int indexBlock = sumBlockSizes( index );
                    // Action opcodes: 256 stores the operands into the field, using the same
                    // scaling flags as conditions. 512 clears the bits in operand 1 on field 0 and
                    // then sets those in operand 0. 1024 activates the bonus entry at the resolved
                    // offset. Any other code does nothing.
                    switch ( actionData & 0x7fc )
                    {
                    case 256:
                        if ( ( actionData & 0x1000 ) != 0 )
                                scaleEntry( operands, 0 );
                        if ( ( actionData & 0x2000 ) != 0 )
                        {
                            doubleEntry( operands, 0 );
                            doubleEntry( operands, 1 );
                        }
                        tileFlags[ index >> 16 & 0xffff ][ indexBlock + k4 ] = operands[ 0 ];
                        if ( ( actionData & 0x4000 ) != 0 )
                                tileFlags[ index >> 16 & 0xffff ][ indexBlock + k4 + 1 ] = operands[ 1 ];
                        break;

                    case 512:
                        tileFlags[ index >> 16 & 0xffff ][ indexBlock + 0 ] = tileFlags[ index >> 16 & 0xffff ][ indexBlock + 0 ] & ~operands[ 1 ] | operands[ 0 ];
                        break;

                    case 1024:
                        activateEntity( indexBlock );
                        break;
                    }
                    k += 5;
                }

            }
            // Disabled and unmatched records still advance by the step loadDataBlock returns.
            pc += loadDataBlock( script, listTable, pc );
        }

    }
    
    /**
     * Tests the field value a1 against operand b: 8 is ==, 16 >, 32 <, 64 >=, 128 <=. Any other
     * code yields false.
     */
    private static boolean compareOp( int actionData, int a1, int b )
    {
        boolean r = false;
        switch ( actionData & 0x7fc )
        {
        case 8:
            r = a1 == b;
            break;

        case 16:
            r = a1 > b;
            break;

        case 32:
            r = a1 < b;
            break;

        case 64:
            r = a1 >= b;
            break;

        case 128:
            r = a1 <= b;
            break;
        }
        return r;
    }
    
    private static void initParticles()
    {
        effectParticles = new int[ 128 ];
    }
    
    /**
     * Starts the single burst effect and returns false while one is still live. Each particle has
     * 8 ints: 0 flags (bit 31 alive, bits 8-15 lifetime, bits 0-7 age), 1 colour, 2-3
     * acceleration, 4-5 velocity, 6-7 offset from the origin in 16.16.
     */
    private static boolean startEffect( int originX, int originY, int colorA, int colorB )
    {
        if ( effectActive )
                return false;
        effectActive = true;
        effectOriginX = originX;
        effectOriginY = originY;
        for ( int k = 0; k < 128; k += 8 )
        {
            effectParticles[ k + 6 ] = 0;
            effectParticles[ k + 7 ] = 0;
            int angle = GameUtil.randomInt( 180 ) + 90;
            effectParticles[ k + 4 ] = ( sinFixed( angle ) << 6 ) + sinFixed( angle ) * GameUtil.randomInt( 32 );
            effectParticles[ k + 5 ] = ( cosFixed( angle ) << 7 ) + cosFixed( angle ) * GameUtil.randomInt( 64 );
            effectParticles[ k + 2 ] = 0;
            effectParticles[ k + 3 ] = 0x8000;
            // Odd particles get colorA and even ones colorB.
            effectParticles[ k + 1 ] = ( k >> 3 & 1 ) == 1 ? colorA : colorB;
            // + binds before <<, so the lifetime is 10 + GameUtil.randomInt(5) frames, stored in
            // bits 8-15.
            effectParticles[ k + 0 ] = 0x80000000 | ( 10 + GameUtil.randomInt( 5 ) << 8 & 0xff00);
        }
        return true;
    }
    
    private static void updateEffect()
    {
        if ( !effectActive )
                return;
        // Stays set only while a particle is alive, so the burst ends itself.
        effectActive = false;
        for ( int k = 0; k < 128; k += 8 )
                if ( ( effectParticles[ k + 0 ] & 0x80000000) != 0 )
                {
                    effectActive = true;
                    effectParticles[ k + 6 ] += effectParticles[ k + 4 ];
                    effectParticles[ k + 7 ] += effectParticles[ k + 5 ];
                    effectParticles[ k + 4 ] += effectParticles[ k + 2 ];
                    effectParticles[ k + 5 ] += effectParticles[ k + 3 ];
                    byte curTimer = (byte) ( effectParticles[ k + 0 ] & 0xff );
                    byte maxTimer = (byte) ( ( effectParticles[ k + 0 ] & 0xff00) >> 8);
                    // A particle dies on the update that takes its age past its lifetime.
                    if ( ++curTimer > maxTimer )
                    {
                        effectParticles[ k + 0 ] &= 0x7fffffff;
                    } else
                    {
                        if ( curTimer >= maxTimer - 3 )
                        {
                            int shade = ( effectParticles[ k + 1 ] & 0xff000000) >> 24;
                            effectParticles[ k + 1 ] = ( effectParticles[ k + 1 ] & 0xffffff) | ( ( shade >> 1 ) << 24);
                        }
                        effectParticles[ k + 0 ] = ( effectParticles[ k + 0 ] & 0xffffff00 ) | curTimer;
                    }
                }
    }
    
    private static void drawEffect( Graphics graphics )
    {
        if ( !effectActive )
                return;
        // The whole 176x220 screen, since drawScore leaves the clip on a single 7x8 digit.
        graphics.setClip( 0, 0, 176, 220 );
        for ( int k = 0; k < 128; k += 8 )
            if ( ( effectParticles[ k + 0 ] & 0x80000000) != 0 )
            {
                graphics.setColor( effectParticles[ k + 1 ] );
                // A 1x1 drawRect outlines a 2x2 pixel square.
                graphics.drawRect( effectOriginX + ( effectParticles[ k + 6 ] >> 16 ), effectOriginY + ( effectParticles[ k + 7 ] >> 16 ), 1, 1 );
            }
    }
    
    /**
     * Sets fields 3-10 of a sprite record: 3-4 cell size (image size divided by the column count
     * frameW and row count frameH), 5-6 those counts, 7 current frame (0), 8-9 anchor offset, 10
     * image index. For example, a 64x32 image with frameW 4 and frameH 2 gives 16x16 cells and 8
     * frames.
     */
    private static void setSpriteData( int[] data, int k, int frameIndex, int frameH, int frameW, int offX, int offY )
    {        
        Image image = iconImages2[ frameIndex ];
        data[ k + 3 ] = image.getWidth() / frameW;
        data[ k + 4 ] = image.getHeight() / frameH;
        data[ k + 5 ] = frameH;
        data[ k + 6 ] = frameW;
        data[ k + 7 ] = 0;
        data[ k + 8 ] = offX;
        data[ k + 9 ] = offY;
        data[ k + 10 ] = frameIndex;
    }
    
    private void drawSprite( Graphics graphics, int[] data, int k, int x, int y, int frame )
    {
        if ( !isSpriteVisible( data, k, x, y ) )
                return;
        drawSprite2( graphics, data, k, x, y, frame );
    }
    
    private void drawSpriteFrame( Graphics graphics, int[] data, int k, int x, int y )
    {
        drawSprite( graphics, data, k, x, y, data[ k + 7 ] );
    }
    
    private static boolean isSpriteVisible( int[] data, int k, int x, int y )
    {
        x -= data[ k + 8 ];
        y -= data[ k + 9 ];
        // Culled only when wholly off the 176x220 screen once the anchor is subtracted.
        if ( y < -data[ k + 4 ] || y > 220 || x < -data[ k + 3 ] || x > 176 )
                return false;
        return true;
    }
    
    private static int getSpriteHeight( int[] data, int k )
    {
        return data[ k + 4 ];
    }
    
    /**
     * Wraps to 0 after the last of rows × columns frames.
     */
    private static void advanceFrame( int[] data, int k )
    {
        int frames = data[ k + 5 ] * data[ k + 6 ];
        if ( ++data[ k + 7 ] == frames )
                data[ k + 7 ] = 0;
    }
    
    private static int nextFrameIndex( int[] data, int k, int frame )
    {
        int frames = data[ k + 5 ] * data[ k + 6 ];
        if ( ++frame == frames )
                frame = 0;
        return frame;
    }
    
    /**
     * Writes "MM:SS", or "HH:MM:SS" from one hour up, into glyphs and returns the length. For
     * example, 3725 gives "01:02:05" and 8, and 125 gives "02:05" and 5. glyphs needs at least 8
     * chars.
     */
    private static int formatTime( int seconds )
    {
        int h = seconds / 3600;
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        int len = 0;
        if ( h > 0 )
        {
            if ( h < 10 )
            {
                glyphs[ len++] = '0';
                glyphs[ len++] = ( char )( 48 + h );
            } else
            {
                glyphs[ len++] = ( char )( 48 + h / 10 );
                glyphs[ len++] = ( char )( 48 + h % 10 );
            }
            glyphs[ len++] = ':';
        }
        if ( m < 10 )
        {
            glyphs[ len++] = '0';
            glyphs[ len++] = ( char )( 48 + m );
        } else
        {
            glyphs[ len++] = ( char )( 48 + m / 10 );
            glyphs[ len++] = ( char )( 48 + m % 10 );
        }
        glyphs[ len++] = ':';
        if ( s < 10 )
        {
            glyphs[ len++] = '0';
            glyphs[ len++] = ( char )( 48 + s );
        } else
        {
            glyphs[ len++] = ( char )( 48 + s / 10 );
            glyphs[ len++] = ( char )( 48 + s % 10 );
        }
        return len;
    }
    
    // Series sine of an angle in degrees, scaled by 1024
    private static int sinFixed( int x )
    {
        // Fold the angle into -180..180 so the nine-term series stays accurate.
        for ( ; x > 180; x -= 360 )
                ;
        for ( ; x < -180; x += 360 )
                ;
        // 143/8 is about pi/180 × 1024, which turns degrees into radians with 10 fraction bits.
        // For example, 90 gives 1608.
        x = x * 143 >> 3;
        int sum = 0;
        int num = x;
        int sign = 1;
        for ( int i = 1; i < 10; i++ )
        {
            if ( ( i & 1 ) == 1 )
            {
                sum += sign * num;
                sign = -sign;
            }
            // num holds x^(i+1)/(i+1)! with 10 fraction bits. Sine sums the odd powers with
            // alternating sign, giving about 1024 at 90.
            num = ( num * x / ( i + 1 ) ) >> 10;
        }
        return sum;
    }
    
    // Series cosine of an angle in degrees, scaled by 1024
    private static int cosFixed( int x )
    {
        for ( ; x > 180; x -= 360 )
                ;
        for ( ; x < -180; x += 360 )
                ;
        x = x * 143 >> 3;
        // Starts at 1.0 (1024) and adds the even powers with alternating sign.
        int sum = 1024;
        int num = x;
        int sign = 1;
        for ( int i = 1; i < 10; i++ )
        {
            if ( ( i & 1 ) == 1 )
            {
                sign = -sign;
            } else
            {
                sum += sign * num;
            }
            num = ( num * x / ( i + 1 ) ) >> 10;
        }
        return sum;
    }
    
    /**
     * Multiplies two numbers with 8 fraction bits. For example, 384 × 128 >> 8 = 192 (1.5 × 0.5 =
     * 0.75). a * b must fit in an int.
     */
    private static int multiplyFixed( int a, int b ) 
    {
        return a * b >> 8;
    }
   
    /**
     * executeCommand returns how many argument words follow each command word, so the loop steps
     * past them.
     */
    private void loadScript( byte[] bytes, int offset, int length )
    {
        int[] ints = readIntArray( bytes, offset, length );
        for ( int k = 0; k < ints.length; )
                k += 1 + executeCommand( ints[ k ], ints, k + 1 );        
    }
    
    /**
     * Packs bytes big-endian, so 00 00 01 02 becomes 258. length must be a multiple of 4, or the
     * last write falls outside ints and throws.
     */
    private static int[] readIntArray( byte[] bytes, int offset, int length )
    {
        int[] ints = new int[ length >> 2 ];
        for ( int k = 0; k < length; k += 4 )
                ints[ k >> 2 ] = ( ( bytes[ offset + k ] & 0xff) << 24 )
                               + ( ( bytes[ offset + k + 1 ] & 0xff) << 16 )
                               + ( ( bytes[ offset + k + 2 ] & 0xff) << 8 )
                               + ( ( bytes[ offset + k + 3 ] & 0xff));
        return ints;
    }
    
    private void loadData( GameUtil source ) throws IOException
    {
        readData( source );
    }
    
    private static DataInputStream openDataStream( int id )
    {
        return GameUtil.openResource( id );
    }
    
    public static byte[] loadBytes( int id )
    {
        return GameUtil.readResource( id );
    }
    
    private Image loadImage( int id )
    {
        byte[] bytes;
        return Image.createImage( bytes = loadBytes( id ), 0, bytes.length );
    }
    
    private static Image createSolidImage( int w, int h, int argb )
    {
        Image image;
        Graphics g = ( image = Image.createImage( w, h ) ).getGraphics();
        g.setColor( argb );
        g.fillRect( 0, 0, w, h );
        return image;
    }
    
}
