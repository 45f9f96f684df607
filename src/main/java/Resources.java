/*
 * Loads a resource stream of 180 variable-length byte pages plus header tables, decodes fixed
 * fields from each page, and builds shuffled sequences of page indexes. open must run first;
 * readPage is then called until it returns false, and its first call also reads the header tables.
 * build fills order with distinct offsets into pageIndexes, drawn by fill inside the run spans and
 * bounds that layout derives from sizeTable. nextIndex and prevIndex then walk order through
 * cursor. pickFromGroup draws separately from indexTable and avoids recent repeats.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public final class Resources
{
	/**
	 * One byte array per page, stored in file order by readPage; the accessors below read fixed
	 * offsets from these.
	 */
	private static byte[][] pages = new byte[180][];

	// Общий буфер работы с данными вне кода
	private static int[] pageIndexes = new int[120];
	/**
	 * Values returned by pickFromGroup, grouped by the cumulative ends held in widthTable.
	 */
	private static int[] indexTable = new int[60];
	/**
	 * Three groups of six cumulative bounds into pageIndexes. Run k of group g spans
	 * sizeTable[g*6+k-1] up to sizeTable[g*6+k].
	 */
	private static int[] sizeTable = new int[6 * 3];
	/**
	 * Cumulative end of each group's slice of indexTable; for example {4, 9, 15} would give group
	 * 1 entries 4 to 8.
	 */
	private static int[] widthTable = new int[3];

	public static InputStream resourceStream = null;
	public static int pageCount = 0;

	/**
	 * Page indexes of the first 15 entries of the last build; fill avoids them when orderCount is
	 * 15.
	 */
	public final static int[] keyTable = new int[15];
	/**
	 * Контроллер псевдослучайной погремушки
	 */
	public static int[] order = new int[180 / 6];
	/**
	 * Позиция уводящая к следующему или предыдущему значению погремушки.
	 */
	public static int cursor = 0;
	/**
	 * Number of live entries in order; nextIndex stops at orderCount - 1.
	 */
	public static int orderCount;

	public static final void open() throws IOException
	{
		// The path is resolved from the application JAR root. recentPicks and keyTable are reset
		// to -1 markers.
		String target = "/quest.res";
		resourceStream = target.getClass().getResourceAsStream(target);
		pageCount = 0;

		for( int i = 0; i < recentPicks.length; ++i )
			recentPicks[i] = -1;
		for( int i = 0; i < keyTable.length; ++i )
			keyTable[i] = -1;
	}

	public static final boolean readPage() throws IOException
	{
		// Exactly 180 pages are read; later calls return false without touching the stream.
		if( pageCount >= 180 ) return false;

		// The header tables precede the first page and must be read in this order, or every later
		// value is misaligned.
		if( 0 == pageCount )
		{
			readInts(pageIndexes);
			readInts(sizeTable);
			readInts(indexTable);
			readInts(widthTable);
		}

		// Page sizes are not read from the stream but taken as differences of consecutive
		// ResourceOffsets.entryOffsets values, so that table needs at least 181 entries.
		int s = ResourceOffsets.entryOffsets[pageCount + 1] - ResourceOffsets.entryOffsets[pageCount];
		byte[] page = new byte[s];

		new DataInputStream(resourceStream).readFully(page, 0, s);
		pages[pageCount] = page;

		++pageCount;

		return true;
	}

	public static final boolean hasMorePages()
	{
		if( pageCount < 180 ) return true;
		return false;
	}

	private final static int shift(int value, int vector)
	{
		// Masking turns the signed byte into 0..255 before shifting, so byte 0xFF adds 255 instead
		// of -1.
		return (value & 0xFF) << vector;

	}

	private static final void readInts(int[] target) throws IOException
	{
		byte b[] = new byte[target.length * 4];
		new DataInputStream(resourceStream).readFully(b, 0, target.length * 4);
		// Little-endian: bytes 01 02 00 00 decode to 0x0201 = 513.
		for( int i = 0; i < target.length; ++i )
			target[i] = shift(b[i * 4 + 3], 24) + shift(b[i * 4 + 2], 16)
					+ shift(b[i * 4 + 1], 8) + shift(b[i * 4 + 0], 0);
	}

	public final static int getAux(int index)
	{
		// Bytes 3 to 6 of the page as a little-endian int; getWidth reads bytes 7 to 10 the same
		// way.
		return shift(pages[index][6], 24) + shift(pages[index][5], 16) + shift(pages[index][4], 8)
				+ shift(pages[index][3], 0);
	}

	public final static int getWidth(int index)
	{
		return shift(pages[index][10], 24) + shift(pages[index][9], 16)
				+ shift(pages[index][8], 8) + shift(pages[index][7], 0);
	}

	public final static int getFirst(int index)
	{
		// Single-byte fields here come back signed, so a stored 0xFF returns -1.
		return pages[index][0];
	}

	public final static int getHeight(int index)
	{
		return pages[index][2];
	}

	public final static int getCount(int index)
	{
		// Byte 13 counts the list starting at byte 14; a count of 1 whose only entry is 0xFF is
		// reported as empty.
		if( 1 == pages[index][13] && -1 == pages[index][14] ) return 0;
		return pages[index][13];
	}

	public final static int getValue(int index, int aux)
	{
		// Entries come back as 0..255; an aux past the count, or a stored 0xFF, gives -1.
		if( aux < getCount(index) && pages[index][14 + aux] != -1 ) return pages[index][14 + aux]&0xFF;
		return -1;
	}

	public final static int getData(int index)
	{
		return pages[index][12];
	}

	public final static boolean hasValue(int index, int value)
	{
		// The comparison uses the signed byte, so only values -128..127 can match.
		if( pages[index][11] == value ) return true;
		return false;
	}

	public final static int getIndex(int index)
	{
		return pages[index][11];
	}

	public final static int getPixel(int page, int aux)
	{
		// After the byte-13 list come 5-byte records: a little-endian int, then the byte getColor
		// reads. With a count of 2, record 1 starts at 14 + 2 + 5 = 21.
		int base = 14 + pages[page][13] + aux * 4 + aux;
		return shift(pages[page][base + 3], 24) + shift(pages[page][base + 2], 16)
				+ shift(pages[page][base + 1], 8) + shift(pages[page][base + 0], 0);
	}

	public final static int getColor(int page, int aux)
	{
		// Reads byte 4 of record aux; 0xFF comes back as -1 and any other value as 0..255.
		int base = 14 + ( pages[page][13] & 0xFF ) + aux * 4 + aux + 4;
		int k = 0;
		if( ( k = pages[page][base] ) == -1 ) return k;
		else
			return pages[page][base] & 0xFF;
	}

	/**
	 * Type 1 fills 15 slots in 6 runs, type 2 fills 10 in 6, and others fill 30 in 18. Random mode
	 * instead takes all 120 pageIndexes entries in order.
	 */
	public final static void build(int pid, int type)
	{
		// Runs per build: 6 for types 1 and 2, raised to 18 to cover all three groups in the
		// default case.
		int mx = 6;

		switch( type )
		{
		case 1:
			orderCount = 5 + 8 + 2;
			break;
		case 2:
			orderCount = 10;
			break;
		default:
			if( false == randomMode ) orderCount = 30;
			else
			{
				/* Линейное заполнение */
				orderCount = pageIndexes.length;
				// This path replaces order with a 120-entry array, which later builds keep using,
				// and it leaves keyTable unchanged.
				order = new int[orderCount];
				for( int i = 0; i < orderCount; ++i )
					order[i] = i;

				/* Замена смещений индексами страниц */
				for( int i = 0; i < orderCount; ++i )
					order[i] = pageIndexes[order[i]];

				cursor = 0;
				return;
			}
			mx = 18;
			break;
		}

		int[] info;
		// fill checks orderCount to decide whether to avoid keyTable, so orderCount must be set
		// before this loop.
		for( int i = 0; i < mx; ++i )
		{
			info = layout(pid, type, i);
			fill(info[0], info[1], info[2], info[3]);
		}

		/* Замена смещений индексами страниц */
		for( int i = 0; i < orderCount; ++i )
			order[i] = pageIndexes[order[i]];

		/* Запись каталога для проверки дупликатов */
		System.arraycopy(order, 0, keyTable, 0, 15);
		// keyTable now holds page indexes, which is what fill compares pageIndexes[j + low]
		// against.
		cursor = 0;

	}

	/**
	 * Returns {first slot, slot count, low bound, high bound}. Types 1 and 2 take the group from
	 * aux; otherwise the group is index / 6 and slots start at group * 10. Example: default index
	 * 9 is group 1, run 3, giving {13, 2, sizeTable[8], sizeTable[9]}.
	 */
	public static final int[] layout(int aux, int type, int index)
	{
		int[] result = { 0, 0, 0, 0 };

		switch( type )
		{
		case 1:
			// Repeats the 15 slots already set by build; the other types leave orderCount alone.
			orderCount = 15;
			switch( index )
			{
			case 0:
				result[0] = 0;
				result[1] = 2;
				// The first run starts where the previous group's last run ended, or at 0 for
				// group 0.
				result[2] = 0 == aux ? 0 : sizeTable[( ( aux - 1 ) * 6 ) + 5];
				result[3] = sizeTable[( aux * 6 ) + 0];
				break;

			case 1:
				result[0] = 0 + 2;
				result[1] = 2;
				result[2] = sizeTable[( aux * 6 ) + 0];
				result[3] = sizeTable[( aux * 6 ) + 1];
				break;
			case 2:
				result[0] = 2 + 2;
				result[1] = 2;
				result[2] = sizeTable[( aux * 6 ) + 1];
				result[3] = sizeTable[( aux * 6 ) + 2];
				break;
			case 3:
				result[0] = 4 + 2;
				result[1] = 2;
				result[2] = sizeTable[( aux * 6 ) + 2];
				result[3] = sizeTable[( aux * 6 ) + 3];
				break;
			case 4:
				result[0] = 6 + 2;
				result[1] = 2;
				result[2] = sizeTable[( aux * 6 ) + 3];
				result[3] = sizeTable[( aux * 6 ) + 4];
				break;
			case 5:
				result[0] = 8 + 2;
				result[1] = 5;
				result[2] = sizeTable[( aux * 6 ) + 4];
				result[3] = sizeTable[( aux * 6 ) + 5];
				break;
			}
			break;

		case 2:
			switch( index )
			{
			case 0:
				result[0] = 0;
				result[1] = 1;
				result[2] = 0 == aux ? 0 : sizeTable[( ( aux - 1 ) * 6 ) + 5];
				result[3] = sizeTable[( aux * 6 ) + 0];
				break;

			case 1:
				result[0] = 0 + 1;
				result[1] = 1;
				result[2] = sizeTable[( aux * 6 ) + 0];
				result[3] = sizeTable[( aux * 6 ) + 1];
				break;
			case 2:
				result[0] = 1 + 1;
				result[1] = 1;
				result[2] = sizeTable[( aux * 6 ) + 1];
				result[3] = sizeTable[( aux * 6 ) + 2];
				break;
			case 3:
				result[0] = 2 + 1;
				result[1] = 2;
				result[2] = sizeTable[( aux * 6 ) + 2];
				result[3] = sizeTable[( aux * 6 ) + 3];
				break;
			case 4:
				result[0] = 3 + 2;
				result[1] = 2;
				result[2] = sizeTable[( aux * 6 ) + 3];
				result[3] = sizeTable[( aux * 6 ) + 4];
				break;
			case 5:
				result[0] = 3 + 4;
				result[1] = 3;
				result[2] = sizeTable[( aux * 6 ) + 4];
				result[3] = sizeTable[( aux * 6 ) + 5];
				break;
			}
			break;
		default:
			int ai = index / 6;
			int ii = index % 6;
			switch( ii )
			{
			case 0:
				result[0] = ( ai * 10 ) + 0;
				result[1] = 1;
				result[2] = 0 == ai ? 0 : sizeTable[( ( ai - 1 ) * 6 ) + 5];
				result[3] = sizeTable[( ai * 6 ) + 0];
				break;
			case 1:
				result[0] = ( ai * 10 ) + 0 + 1;
				result[1] = 1;
				result[2] = sizeTable[( ai * 6 ) + 0];
				result[3] = sizeTable[( ai * 6 ) + 1];
				break;
			case 2:
				result[0] = ( ai * 10 ) + 1 + 1;
				result[1] = 1;
				result[2] = sizeTable[( ai * 6 ) + 1];
				result[3] = sizeTable[( ai * 6 ) + 2];
				break;
			case 3:
				result[0] = ( ai * 10 ) + 2 + 1;
				result[1] = 2;
				result[2] = sizeTable[( ai * 6 ) + 2];
				result[3] = sizeTable[( ai * 6 ) + 3];
				break;
			case 4:
				result[0] = ( ai * 10 ) + 3 + 2;
				result[1] = 2;
				result[2] = sizeTable[( ai * 6 ) + 3];
				result[3] = sizeTable[( ai * 6 ) + 4];
				break;
			case 5:
				result[0] = ( ai * 10 ) + 5 + 2;
				result[1] = 3;
				result[2] = sizeTable[( ai * 6 ) + 4];
				result[3] = sizeTable[( ai * 6 ) + 5];
				break;
			}
			break;
		}

		return result;
	}

	private static final boolean contains(int type, int pid, int value)
	{
		// type and pid are not read; only keyTable's 15 page indexes are searched.
		for( int i = 0; i < 15; ++i )
			if( keyTable[i] == value ) return true;
		return false;
	}

	/**
	 * Writes chunk offsets from [low, high) into order starting at slot from, with no repeats
	 * within one call, tracked as bits of taken. high - low must be at most 64, and chunk at most
	 * high - low.
	 */
	public static final void fill(int from, int chunk, int low, int high)
	{
		long taken = 0;
		int o = high - low;
		int i = 0;
		if( orderCount == 15 )
			for( i = from; i < from + chunk; ++i )
			{
				int s = 10;
				int j;

				while( true )
				{
					// o shrinks by one per filled slot, matching the number of offsets still free.
					j = randomBelow(o);

					// Probes forward to the next free offset, wrapping at the range width.
					while( ( taken & 1l << j ) != 0l )
					{
						++j;
						if( j == high - low ) j = 0;
					}

					// At most 12 draws per slot: a draw is retried while its page index is in
					// keyTable, and the twelfth is accepted regardless.
					if( false == contains(0, 0, pageIndexes[j + low]) || s < 0 ) break;
					--s;
				}

				--o;
				// Offsets are stored, not page indexes; build converts them afterwards.
				order[i] = j + low;
				taken |= 1l << j;
			}
		else
		for( i = from; i < from + chunk; ++i )
		{
			// Example with width 4: a first draw of 2 takes offset 2. A second draw from 0..2 that
			// lands on 2 then probes forward to 3.
			int j = randomBelow(o--);
			while( ( taken & 1l << j ) != 0l )
			{
				++j;
				if( j == high - low ) j = 0;
			}
			order[i] = j + low;
			taken |= 1l << j;
		}
	}

	public final static int nextIndex()
	{
		// Clamps at the last entry instead of wrapping; prevIndex clamps at 0 the same way.
		cursor = ++cursor == orderCount ? orderCount - 1 : cursor;
		return order[cursor];
	}

	public final static int prevIndex()
	{
		cursor = --cursor == -1 ? 0 : cursor;
		return order[cursor];
	}

	public final static int current()
	{
		return order[cursor];
	}

	/**
	 * Draws from the group's indexTable slice, bounded by cumulative widthTable ends. It avoids
	 * recent picks held in the 10-slot ring recentPicks, where -1 marks the write slot.
	 */
	public final static int pickFromGroup(int group)
	{
		// Group g covers indexTable from widthTable[g-1] up to widthTable[g], or from 0 for group
		// 0.
		int ks = 0 == group ? 0 : widthTable[group - 1];
		int max = widthTable[group];
		int k = max - ks;
		int j = 0, start = 0;
		// start is the first -1 slot, which marks the next write; open must have run so that one
		// exists.
		for( j = 0; j < recentPicks.length && recentPicks[j] != -1; ++j ) ;
		start = j;
		int s = 10;
		int i;
		// Повторяем выбор, пока значение есть среди последних выданных
		do
		{
			j = randomBelow(k);
			// Scans backward over all 10 slots from the newest pick, wrapping negative indexes. i
			// reaches start - 11 only when j is absent.
			for( i = start - 1; i > start - 1 - recentPicks.length && recentPicks[i < 0 ? i + recentPicks.length : i] != j; --i ) ;
			--s;
		}
		while( i != start - 1 - recentPicks.length && s >= 0 );
		// The ring stores the offset j, not the returned value, so all groups share one history;
		// with the marker it remembers the last 9 picks.
		recentPicks[start] = j;
		start += 1;
		start %= 10;
		recentPicks[start] = -1;

		return indexTable[ks + j];
	}

	public final static int randomBelow(int n)
	{
		// n of 1 or less yields 0. Otherwise the result is the low 16 bits mod n, for example
		// 0x12340007 with n 5 gives 7 % 5 = 2, so results stay below 65536.
		if( 1 >= n ) return 0;
		int value = random.nextInt();
		return(int)( ( value & 0xFFFF ) % (long)n );
	}

	/**
	 * Ring of recent pickFromGroup offsets; its first -1 marks the slot the next pick is written
	 * to.
	 */
	public final static int[] recentPicks = new int[5 + 5];
	public static Random random = new Random();
	/**
	 * When set, default builds copy pageIndexes in order instead of shuffling.
	 */
	public static boolean randomMode = false;

}
