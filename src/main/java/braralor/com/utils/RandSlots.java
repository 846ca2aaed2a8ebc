/*
 * Returns every index from 0 to size - 1 once per round, in random order, then starts a new round.
 * The same index never comes twice in a row, even across rounds, which is why size must be at
 * least 2: with one slot the retry loop could never end.
 */
package braralor.com.utils;

public class RandSlots
{
    boolean slots[];
    int gended;
    final int slotSize;
    int last;

    public RandSlots(int size)
    {
        if(size < 2)
            throw new IllegalArgumentException("RandSlots must init with a size >= 2!");
        slotSize = size;
        slots = new boolean[size];
    }
    public int GetRandPos()
    {
        if(gended == slotSize) {
            gended = 0;
            slots = new boolean[slotSize];
        }

        int pos = ((int)(Math.random()*65535))%slotSize;
        while (slots[pos]||pos==last)
            pos = ((int)(Math.random()*65535))%slotSize;

        slots[pos]=true;             last = pos;             gended ++;                        return pos;
    }
    public int Count(){return slotSize;}
}
