/*
 * Keeps the player's sound settings, per-level play records and running totals, and decides
 * achievements from them. The recording methods fill one shared counters table. The achievement
 * check and getCounter read that table back. load and save move every field through a data stream,
 * and load must read the fields in exactly the order save writes them.
 */
package sk.minotra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sk.minotra.config.Persistable;

public final class GameStats implements Persistable{

    public boolean musicEnabled, soundEnabled;

    public int completedLevels;


    public int totalKills;
    public int totalScore;

    public boolean unlocked;
    
    /**
     * Per-level counters, indexed [row][level]. Rows:
     * 0 all records, 1 timed records, 2 best score,
     * 3 score sum, 4 best time, 5 time sum
     */
    private int[][] counters;

    public GameStats() {
	this.musicEnabled = true;
	this.soundEnabled = true;

	this.completedLevels = 0;

	// Six rows by twelve levels, so any level argument must lie in 0..11 or the array access
	// throws.
	this.counters = new int[ 6 ][ 12 ];
	reset();
    }

    /**
     * Clears the kill and score totals, the unlocked flag and every counter. It leaves the music,
     * sound and completedLevels values as they are.
     */
    public final void reset() {
	totalKills = 0;
	totalScore = 0;
	unlocked = false;
	for( int i=0 ; i<counters.length ; i++ ) {
	    for( int j=0 ; j<counters[i].length ; j++ ) {
		counters[i][j] = 0;
	    }
	}
    }

    /**
     * Each index compares one total or summed counter against a threshold. Indexes outside 0..31
     * fall to default and give false.
     */
    public final boolean checkAchievement( int index ) {

	switch( index ) {

	case 0: {
	    // Summing with level -1 skips the last level. For example, five timed runs on level 3 give
	    // 5, which passes cases 0 and 1 but not case 2.
	    if( getCounter(1, -1) >= 1) {
		return true;
	    }else {
		return false;
	    }
	}
	case 1: {
	    if( getCounter(1, -1) >= 5) {
		return true;
	    }else {
		return false;
	    }
	}
	case 2: {
	    if( getCounter(1, -1) >= 10) {
		return true;
	    }else {
		return false;
	    }
	}
	case 3: {
	    if( getCounter(1, -1) >= 100) {
		return true;
	    }else {
		return false;
	    }
	}
	case 4: {
	    if( getCounter(0, -1) >= 10) {
		return true;
	    }else {
		return false;
	    }
	}
	case 5: {
	    if( getCounter(0, -1) >= 50) {
		return true;
	    }else {
		return false;
	    }
	}
	case 6: {
	    if( getCounter(0, -1) >= 100) {
		return true;
	    }else {
		return false;
	    }
	}
	case 7: {
	    if( totalKills >= 10) {
		return true;
	    }else {
		return false;
	    }
	}
	case 8: {
	    if( totalKills >= 30) {
		return true;
	    }else {
		return false;
	    }
	}
	case 9: {
	    if( totalKills >= 50) {
		return true;
	    }else {
		return false;
	    }
	}
	case 10: {
	    // Sums the best times of levels 0..10, and a level with no timed run adds 0. Best times of
	    // 20 and 30 give 50, so the case is true. With no timed runs the sum is 0 and the case is
	    // false.
	    int time;
	    if( (time = getCounter(4, -1)) > 0
		&& time < 60) {
		return true;
	    }else {
		return false;
	    }
	}
	case 11: {
	    // every level but the last has a timed record
	    for( int i=0 ; i<counters[ 1 ].length - 1 ; i++ ) {
		if( counters[ 1 ][ i ] < 1 ) {
		    return false;
		}
	    }
	    return true;
	}
	case 12: {
	    return false;
	}
	case 13: {
	    return false;
	}
	case 14: {
	    if( totalScore >= 10000) {
		return true;
	    }else {
		return false;
	    }
	}
	case 15: {
	    if( totalScore >= 25000) {
		return true;
	    }else {
		return false;
	    }
	}
	case 16: {
	    // play time is fixed at zero
	    if( 0L >= 3600L ) {
		return true;
	    }else {
		return false;
	    }
	}
	case 17: {
	    return false;
	}
	case 18: {
	    return false;
	}
	case 19: {
		if( completedLevels >= 1 ) {
			return true;
		}else {
			return false;
		}
	}
	case 20: {
		if( completedLevels >= 2 ) {
			return true;
		}else {
			return false;
		}
	}
	case 21: {
		if( completedLevels >= 3 ) {
			return true;
		}else {
			return false;
		}
	}
	case 22: {
		if( completedLevels >= 4 ) {
			return true;
		}else {
			return false;
		}
	}
	case 23: {
	    return false;
	}
	case 24: {
	    return false;
	}
	case 25: {
	    return false;
	}
	case 26: {
	    // play time is fixed at zero
	    if( 0L >= 36000L ) {
		return true;
	    }else {
		return false;
	    }
	}
	case 27: {
	    return false;
	}
	case 28: {
	    return false;
	}
	case 29: {
	    return false;
	}
	case 30: {
	    return false;
	}
	case 31: {
	    return unlocked;
	}
	default: {
	    return false;
	}
	} // end switch(index)
    }


    /**
     * Counts the run and adds to the score sum, but leaves the timed rows alone. The best score
     * starts at 0, so a negative score is summed but never becomes the best.
     */
    public final void recordScore( int level, int score ) {
	counters[ 0 ][ level ]++;
	counters[ 3 ][ level ] += score;
	if( score > counters[ 2 ][ level ] ) {
	    counters[ 2 ][ level ] = score;
	}
    }

    public final void recordTimed( int level, int score, int time ) {
	counters[ 0 ][ level ]++;
	counters[ 1 ][ level ]++;
	if( score > counters[ 2 ][ level ] ) {
	    counters[ 2 ][ level ] = score;
	}
	counters[ 3 ][ level ] += score;

	// A stored best time of 0 means none is set yet, so the first time is always taken. Times of
	// 40 and then 35 store 40 and then 35.
	if( time < counters[ 4 ][ level ]
	    || counters[ 4 ][ level ] == 0 ) {
	    counters[ 4 ][ level ] = time;
	}
	counters[ 5 ][ level ] += time;
    }

    /**
       a negative level gives the sum over all levels but the last
     */
    public final int getCounter( int type, int level ) {
	if( level < 0 ) {
	    int sum = 0;
	    // Stops one short of the row length, so column 11 never enters the sum.
	    for( int i=0 ; i<counters[type].length - 1 ; i++ ) {
		sum += counters[type][i];
	    }
	    return sum;
	}else {
	    return counters[type][level];
	}
    }

    /**
     * Reads two booleans, one int, 72 counter ints, two ints and one boolean. If the stream ends
     * early it throws, and the fields read so far stay overwritten.
     */
    public final void load(DataInputStream din)
	throws IOException {
	musicEnabled = din.readBoolean();
	soundEnabled = din.readBoolean();

	completedLevels = din.readInt();

	for( int i=0 ; i<counters.length ; i++ ) {
	    for( int j=0 ; j<counters[i].length ; j++ ) {
		counters[i][j] = din.readInt();
	    }
	}
	totalKills = din.readInt();
	totalScore = din.readInt();
	unlocked = din.readBoolean();
    }

    /**
     * Writes 303 bytes: two booleans, a 4-byte int, 288 bytes of counters, two ints and a final
     * boolean.
     */
    public final void save(DataOutputStream dout)
	throws IOException {
	dout.writeBoolean(musicEnabled);
	dout.writeBoolean(soundEnabled);

	dout.writeInt(completedLevels);

	for( int i=0 ; i<counters.length ; i++ ) {
	    for( int j=0 ; j<counters[i].length ; j++ ) {
		dout.writeInt(counters[i][j]);
	    }
	}
	dout.writeInt(totalKills);
	dout.writeInt(totalScore);
	dout.writeBoolean(unlocked);
    }

}
