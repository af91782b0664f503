package sk.minotra;

/**
 * The guided first round as the slot machine reads it. Nothing starts it here, so active stays
 * false and play is never steered.
 */
public final class Tutorial {
    public int[] cumulativeWeights;
    public int totalWeight = 0;
    public boolean active = false;
    public int step = 0;
    public int timer = 0;
    public boolean highlightPrimary = false;
    public boolean highlightSecondary = false;
    public boolean inputBlocked = false;
    public boolean overlayShown = false;

    public final void next() {
        step++;
    }
}
