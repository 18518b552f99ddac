import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/** card data structure */

public final class Card
{

    public byte suit;

    public byte rank;



    /** true if this card is selected */
    public boolean selected;

    /** when set, the card is a board card */
    public boolean onBoard;

    /** image frame where sprite is drawn */
    public byte pose;

    /**
     * Each pose selects a block of four frames, which is added to the suit when drawing.
     */
    public static final int [] poseOffsets=
        {0,4,8,12,16};

    /** sprite renderer */
    public static SpriteSheet sheet;

    /** creates a card */
    public Card(int suit , int rank)
    {
        this.suit= (byte)suit;
        this.rank= (byte)rank;

        selected= false;
        onBoard=false;
        pose= 0;
    }

    public Card()
    {
        this.suit= -1;
        this.rank= -1;

        selected= false;
        onBoard=false;
        pose= 0;
    }


    public static final
    char[][] rankChars= {{'2'},{'3'},{'4'},{'5'},
        {'6'},{'7'},{'8'},{'9'},
        {'1','0'},{'J'},{'Q'},{'K'},{'A'}};

    /** true if both cards have the same rank and suit */
    public final boolean sameAs(Card card)
    {
        return (card.suit==this.suit && card.rank==this.rank);

    }

    /** returns a char array for a rank */
    public static char[] getRankChars
       (int rank,boolean shortForm, boolean longForm)
    {
        try
        {
            // String table indexes: long names start at rank+3, short names at rank+20, and ranks
            // from 9 up, J through A, start at 16.
            return longForm?
                GameController.stringTable.getText(rank+3 )
                : shortForm?
                GameController.stringTable.getText(rank+20)
                : rank>=9?
                    GameController.stringTable.getText(rank-9+16)
                    : rankChars[rank];
        }
        catch(Exception ex)
        {
            return new char [] {'?'};
        }
     }

    /** returns the back sprite value for specified skin */
    public static int getCardWidth(boolean altColors)
    {
        return  sheet.computeMaxWidth(altColors?20:0);
    }

    public static int getCardHeight()
    {
        return sheet.computeMaxHeight(0);
    }

    /** draws a card and returns true if it was drawn */
    public final boolean draw(Graphics g, int x, int y, boolean force)
    {
        if (force || selected)
        {
            int frame= poseOffsets[this.pose];
            sheet.paintFrame(g, frame + suit, x, y, Graphics.TOP | Graphics.LEFT);
            // Suits 0 and 1 take their rank from group 28 and suits 2 and 3 from group 29.
            int groupOffset= suit < 2 ? 0 : 1;
            sheet.paintFrameAt(g, 28 + groupOffset, rank, x, y, Graphics.TOP|Graphics.LEFT, 0);
        }
        return (force||selected)?true:false;
    }

     /** save a card to a data stream */
    public final void save(DataOutputStream dos)
    {
        try {
            dos.writeByte(suit);
            dos.writeByte(rank);
        }
        catch(Exception ex)
        {
        }
    }

    /** load a card from a datastream */
    public final void load(DataInputStream dis)
    {
        // Marks the card as selected even if the read fails, so a card loaded from a short stream
        // keeps its old rank and suit and is still drawn.
        selected= true;
        try {
            suit= dis.readByte();
            rank= dis.readByte();
        }
        catch(Exception ex)
        {
        }
    }
}
