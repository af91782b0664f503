/*
 * Holds fixed lookup tables and the static getters that read them. The getters index the tables
 * directly with no bounds checks, so an index out of range throws ArrayIndexOutOfBoundsException.
 * The per-index tables have 48 entries each. The group tables are read with the group number minus
 * 24 and hold one entry, or a row of three, for each of twelve groups. Rows of three may end early
 * at a -1.
 */
package sk.minotra;

public final class GameTables
{
	private static byte[] types =
	{
		0,0,2,1,0,2,1,1,
		2,1,0,2,0,2,1,0,
		1,2,0,1,0,1,2,2,
		0,1,2,1,0,2,1,2,
		0,1,0,2,0,0,1,2,
		1,2,2,1,0,2,1,2
	};
	
	private static int[] values =
	{
		15, 20 , 20, 28, 30 , 31, 37, 39,
		38, 44 , 43, 41, 42 , 44, 45, 40,
		43, 47 , 50, 44, 53 , 58, 54, 58,
		55, 64 , 58, 63, 62 , 60, 71, 61,
		52, 70 , 57, 65, 60 , 65, 64, 59,
		66, 60 , 65, 63, 66 , 70, 92, 90
	};
	
	private static int[] costs =
	{
		75, 100 , 175, 140, 180 , 185, 215, 220,
		260, 225 , 240, 290, 245 , 295, 235, 220,
		225, 325 , 315, 240, 345 , 310, 395, 420,
		335, 400 , 520, 365, 445 , 550, 475, 530,
		420, 500 , 390, 600, 415 , 490, 355, 485,
		415, 430 , 500, 435, 460 , 620, 710, 800
	};
	
	/**
	 * getDiscount returns -1 entries unchanged, so callers must handle -1 themselves.
	 */
	private static int[] discounts =
	{
		65, 90 , -1, -1, 165 , -1, -1, -1,
		-1, -1 , 225, -1, 220 , -1, -1, 210,
		-1, -1 , 280, -1, 300 , -1, -1, -1,
		295, -1 , -1, -1, 400 , -1, -1, -1,
		395, -1 , 350, -1, 380 , 450, -1, -1,
		-1, -1 , -1, -1, 420 , -1, -1, -1
	};
	
	private static byte[] lengths =
	{
		2,2,2,2,2,2,3,4,
		4,4,4,4,4,4,7,7,
		8,8,8,8,8,8,8,8,
		8,10,10,11,11,11,12,12,
		12,12,12,12,12,12,12,12,
		12,12,12,12,12,12,12,12
	};
	
	/**
	 * getSequence copies only the first lengths[idx] entries of these 12. The largest value in
	 * lengths is 12, so the copy never runs past the end.
	 */
	private static byte[] sequence =
	{
		8,
		11,
		4,
		9,
		5,
		3,
		10,
		0,
		6,
		7,
		1,
		2
	};
	
	/**
	 * Rows of three, one per idx from 0 to 11. A -1 ends a row early: row 0 is 8,11,-1, so
	 * getSlotsA(0) returns {8,11}.
	 */
	private static byte[] slotsA =
	{
		8,11,-1,
		8,4,-1,
		9,8,11,
		5,3,10,
		0,11,8,
		8,10,11,
		6,8,7,
		1,4,8,
		3,2,11,
		9,3,11,
		8,9,2,
		10,11,6
	};
	
	/**
	 * No row here holds a -1, so getSlotsB returns three values for every idx from 0 to 11.
	 */
	private static byte[] slotsB =
	{
		4,4,0,
		4,6,0,
		5,3,3,
		4,4,5,
		6,4,3,
		5,5,3,
		5,4,5,
		7,3,3,
		8,4,3,
		6,3,4,
		3,5,3,
		5,3,5
	};
	
	/**
	 * The -1 entries in nextA and nextB sit at the same positions in both tables, so a real entry
	 * in one is always paired with a real entry in the other.
	 */
	private static byte[] nextA =
	{
		-1,-1,-1,3,
		-1,-1,3,3,
		-1,5,-1,-1,
		-1,-1,3,-1,
		3,-1,-1,3,
		-1,4,-1,-1,
		-1,4,-1,4,
		-1,-1,4,-1,
		-1,5,-1,-1,
		-1,-1,4,-1,
		5,-1,-1,4,
		-1,-1,6,-1
	};
	
	private static byte[] nextB =
	{
		-1,-1,-1,0,
		-1,-1,1,2,
		-1,0,-1,-1,
		-1,-1,3,-1,
		4,-1,-1,5,
		-1,3,-1,-1,
		-1,6,-1,7,
		-1,-1,8,-1,
		-1,7,-1,-1,
		-1,-1,9,-1,
		10,-1,-1,11,
		-1,-1,9,-1
	};

	/**
	 * The size for each group equals the number of non -1 entries in that group's row of ranges;
	 * for example, group 31 has size 3 and its row is 7,8,9.
	 */
	private static byte[] groupSizes =
	{
		1, 1, 1, 2, 2, 2, 2, 3, 2, 1, 1, 2
	};
	
	private static boolean[] flags =
	{
		false, true, true, false, true, true, true, false, false, true, true, true
	};
	
	private static byte[] ranges =
	{
		5,	-1, -1,
		7,	-1, -1,
		5,	-1, -1,
		4,	6,	-1,
		4,	8,	-1,
		4,	6,	-1,
		7,	5,	-1,
		7,	8,	9,
		1,	3,	-1,
		2,	-1, -1,
		4,	-1, -1,
		1,	5,	-1
	};
	
	/**
	 * Rows 0, 3, 7 and 8 of rangesB and rangesC are all -1, exactly where flags is false.
	 */
	private static byte[] rangesB =
	{
		-1,	-1, -1,
		7,	-1, -1,
		5,	-1, -1,
		-1,	-1, -1,
		4,	8,	-1,
		4,	6,	-1,
		7,	5,	-1,
		-1,	-1, -1,
		-1,	-1, -1,
		2,	-1, -1,
		4,	-1, -1,
		1,	7,	-1
	};
	
	private static byte[] rangesC =
	{
		-1,	-1, -1,
		9,	-1, -1,
		8,	-1, -1,
		-1,	-1, -1,
		8,	6,	-1,
		7,	9,	-1,
		5,	9,	-1,
		-1,	-1, -1,
		-1,	-1, -1,
		8,	-1, -1,
		6,	-1, -1,
		9,	3,	-1
	};
	
	private static byte[] points =
	{
		4,4,4,6,6,8,8,10,
		10,12,12,12,14,14,14,18,
		18,18,20,20,20,22,22,22,
		26,26,26,26,28,28,28,32,
		32,32,34,34,34,34,34,34,
		34,34,34,34,34,34,34,34
	};
	
public static int getType( int idx )
{
	return types[idx];
}

public static int getCost( int idx )
{
	return costs[idx];
}

public static int getDiscount( int idx )
{
	return discounts[idx];
}

public static int getValue( int idx )
{
	return values[idx];
}

public static int getLength( int idx )
{
	return lengths[idx];
}

/**
 * Every idx with the same length gets the same prefix; for example, lengths[6] is 3, which gives
 * {8,11,4}.
 */
public static byte[] getSequence( int idx )
{
	final byte[] result = new byte[lengths[idx]];
	for (int i = 0; i < result.length; i++)
		result[i] = sequence[i];
	return result;
}

public static int getNextA( int idx )
{
	return nextA[idx];
}

public static int getNextB( int idx )
{
	return nextB[idx];
}

/**
 * Reads the row into a three-byte buffer and stops at the first -1, then copies only the counted
 * bytes. For example, idx 1 (8,4,-1) gives {8,4}, and a row with no -1 gives three bytes.
 */
public static byte[] getSlotsA( int idx )
{
	int count = 0;
	
	byte[] slots_f = new byte[3];
	for ( int i = 0; i < slots_f.length ; i++ )
	{
		slots_f[i] = slotsA[idx*3+i];
		if ( slots_f[i] == -1 )
			break;
		++count;
	}
	byte[] elem_ = new byte[count];
	for (int i = 0; i < count; i++)
		elem_[i] = slots_f[i];
	
	return elem_;
}

public static int[] getSlotsB( int idx )
{
	int count = 0;
	
	int[] slots_ = new int[3];
	for (int i = 0; i < slots_.length; i++)
	{
		slots_[i] = slotsB[idx*3+i];
		if (slots_[i] == -1)
			break;
		++count;
	}
	int[] elems_ = new int[count];
	for (int i = 0; i < count; i++)
		elems_[i] = slots_[i];
	
	return elems_;
}

/**
 * The valid groups are 24 to 35; group 24 reads entry 0.
 */
public static int getGroupSize( int group )
{
	return groupSizes[group - 24];
}

public static boolean isFlag( int group )
{
	return flags[group - 24];
}

public static int getRange( int group, int idx )
{
	// An idx outside 0 to 2 falls back to the row's first entry instead of reading into a
	// neighbouring group. For example, getRange(27, 5) reads ranges[9], which is 4.
	if ( idx < 0 || idx > 2 )
		idx = 0;		
	return ranges[(group - 24)*3+idx];
}

public static int getRangeB( int group, int idx )
{
	if ( idx < 0 || idx > 2 )
		idx = 0;		
	return rangesB[(group - 24)*3+idx];
}

public static int getRangeC( int group, int idx )
{
	if ( idx < 0 || idx > 2 )
		idx = 0;		
	return rangesC[(group - 24)*3+idx];
}

public static int getPoints( int idx )
{
	return points[idx];
}
	
};
