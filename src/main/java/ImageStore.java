/*
 * Loads game resources from six multi-part archives and serves them by index. Archive 5 is an
 * index: the constructor turns its group sizes into fileOffsets, readOffset looks up each entry's
 * start there, and loadEntry reads the bytes between two consecutive offsets into the array for
 * its group. Image bytes become Image objects lazily through ensureImage, driven by loadNext and
 * switchGroup. The same class builds random card orders from tables read with group 1 entry 0,
 * steps through event records and formats text records. Group 1 entry 0 must therefore be loaded
 * before setMode, getPieceSpec or pickPracticeCard run.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ImageStore
{
	// =================================================================================
	// связанные с загрузкой данных переменные и функции 
	// =================================================================================

	private final String[] archiveNames = 
	{
		"gfx",
		"quest",
		"prbl",
		"dlg",
		"txt",
		"nb"
	};
	
	private final int[] archiveCounts =
	{
		10, 
		1, 
		1, 
		1,
		10,
		1
	};
	
	private final int[][] archiveRanges =
	{
		{ 10771, 10771 },
		{ 7791, 7791 },
		{ 77, 77 },
		{ 1034, 1034 },
		{ 4064, 4059 },
		{ 7552, 7552 }
	};
	
	/**
	 * Indexed by group number. Archive 5 holds no entries of its own, only the offset tables read
	 * by readOffset.
	 */
	private MultiPartStream[] archiveFiles = new MultiPartStream[ archiveNames.length ];
	
	// число уже загруженных записей каждой группы
	private int[] loadedCounts = new int[ archiveNames.length ];
	/**
	 * loadEntry refuses entries at or beyond these limits, and hasMore compares loadedCounts with
	 * them.
	 */
	private int[] maxCounts = 
	{
		164, // изображения
		180, // описатели объектов
		7,
		50, // описание событий
		1384 + 92
	};
	
	private int headerCount = 0;
	/**
	 * Start, in archive 5, of each group's offset table; filled by the constructor.
	 */
	private int[] fileOffsets = new int[ archiveNames.length ];
	
	// конец последней прочитанной записи и её группа - 
	// следующая запись той же группы начинается сразу за ней
	private int currentEnd = 0;
	private int currentGroup = -1;

	public boolean busy = false;
	
	// описание групп изображений
	public static int[][] groupMembers = 
	{
		{ 5, },
		{ 66, 67, 68, 69, 70, 71, 72, 73, 74 },

		{ 0, }, { 0, }, { 0, }, { 0, }, { 0, }, { 0, }, { 0, }, { 0, }, { 0, }, { 0, },
		{ 0, }, { 0, }, { 0, }, { 0, }, { 0, }, { 0, }, { 0, }, { 0, }, { 0, }, { 0, },
		{ 0, }, { 0, }, { 0, }, { 0, }, { 0, }, { 0, }, { 0, }, { 0, }, { 0, }, { 0, },
		{ 0, }, { 0, }, { 0, }, { 0, }, { 0, }, { 0, }, { 0, }, { 0, }, { 0, }, { 0, },
		{ 0, }, { 0, }, { 0, }, { 0, }, { 0, }, { 0, },

		{ 
			0,1,2,3,4,6,
			44,
			9,11,10,14,12,13,
			34,35,36,37,38,39,
			20,21,22,
			47,48,50,52,
			75,76,77,78,79,80,81,82,
			15,16,
			64,65,
			18,19,
			40,
			7,8,
			45,46,49,57,58,59,60,61,62,63,17,41,42,53,54,55,56,51,43,
			23,24,25,26,27,28,29,30,31,32,33
		},
	};
	
	public static int emptyIds = -1;
	
	// статические - чтобы можно было из других мест обратиться к ним
	public static Image[] images = new Image[ 165 ];
	public static byte[][] imageData = new byte[ images.length ][];
	/**
	 * Images that setupCardScene loads first: labels, pointers, card, highlights and the sprite
	 * frames.
	 */
	public static int[] sceneImages = { 18, 19, 20, 21, 22, 64, 65, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33 };
	// Written by the '*' and '#' keys while GameCanvas.cheatEnabled is set.
	public static boolean altKeyFlag = false;
	/**
	 * Sized to match maxCounts[4], the text group.
	 */
	private static byte[][] textData = new byte[ 1384 + 92 ][];

	public ImageStore() throws IOException
	{
		
		// open file set
		
		for ( int i = 0; i < archiveNames.length; ++i ) {
			archiveFiles[ i ] = new MultiPartStream( archiveNames[ i ], 
					archiveRanges[i][0], archiveRanges[i][1], archiveCounts[i] );
		}
	
		// read counter
		
		byte[] header = new byte[4];
		// The index archive starts with a 4-byte count, followed by that many 4-byte group sizes
		// counted in entries.
		archiveFiles[ 5 ].read( 0, header );
		headerCount = readInt( header, 0 );
		
		header = new byte[headerCount * 4];
		archiveFiles[ 5 ].read( 4, header );
		// Each group's offset table follows the previous one. With headerCount 3 and sizes 165,
		// 181, 8, the tables start at 16, 676 and 1400, since 16 + 165 * 4 = 676.
		fileOffsets[ 0 ] = (1 + headerCount) * 4;
		
		for ( int i = 4; i < headerCount * 4; i+=4 ) {
			int groupSize = readInt( header, i - 4 );
			fileOffsets[ i / 4 ] = fileOffsets[ i / 4 - 1 ] + groupSize * 4;
		}
		
		// -1 marks an empty slot; pickPracticeCard and containsInHand rely on it.
		for ( int i = 0; i < recentCards.length; ++i ) {
			recentCards[i] = -1;
		}
		for ( int i = 0; i < handSlots.length; ++i ) {
			handSlots[i] = -1;
		}
	}

	// »нтерфейс функций дл€ загрузки данных ==================================================
	
	public final boolean hasMore( int group )
	{
		if ( loadedCounts[ group ] < maxCounts[ group ] ) {
			return true;
		}
		return false;
	}
	
	public final void switchGroup( int group, int prevGroup )
	{
		Engine.showLoadingPicture = true;

		// чистим пам€ть от группы

		for ( int i = 0; i < groupMembers[ prevGroup ].length; ++i ) {
			// Index 0 is filler in the placeholder rows, so image 0 is never freed here.
			if ( 0 == groupMembers[ prevGroup ][ i ] ) {
				continue;
			}
			
			boolean destroy = true;
			// Images also listed in the new group are kept, so they are not decoded again below.
			for ( int j = 0; j < groupMembers[ group ].length; ++j ) {
				if ( groupMembers[ group ][ j ] == groupMembers[ prevGroup ][ i ] ) {
					destroy = false;
					break;
				}
			}
			if ( destroy ) {
				images[ groupMembers[ prevGroup ][i] ] = null;
			}
		}
		
		System.gc();
	
		// устанавливаем новую группу 

		for ( int i = 0; i < groupMembers[ group ].length; ++i ) {
			// ensureImage returns at once for images with no raw bytes, such as those decoded
			// directly by loadEntry.
			if ( null == images[ groupMembers[group][i] ] ) {
				ensureImage( groupMembers[ group ][ i ] );
			}
		}
	}
	
	public int loadCursor = -1;
	
	// при первом вызове читает все записи изображений, затем при каждом вызове
	// создаёт очередное изображение последней группы
	public final void loadNext()
	{
		// The first call reads every image record, so later calls only decode from imageData.
		if ( -1 == loadCursor ) {
			for ( int i = 0; i < maxCounts[0]; ++i ) {
				loadEntry( 0, i );
			}
		}
		
		int group = groupMembers.length - 1;
		
		++loadCursor;
		ensureImage( groupMembers[ group ][ loadCursor ] );
		
		// Returns until loadCursor reaches groupMembers.length - 1. From then on, each call also
		// drops imageData 0 to 4.
		if ( loadCursor < group ) {
			return;
		}

		// освобождаем пам€ть и возвращаемс€

		for ( int i = 0; i < 5; ++i ) {
			imageData[ i ] = null;
		}
		System.gc();
	}
	
	// читает запись entry группы group; -1 или номер следующей по счёту записи 
	// читает следующую запись группы
	public final boolean loadEntry( int group, int entry )
	{
		int start = -1;
		// Sequential reads (entry -1 or the next unread entry) advance loadedCounts. They can
		// start at currentEnd when the previous read was from the same group, which saves one
		// index lookup. Reads of any other entry leave the counter alone.
		if ( -1 == entry || entry == loadedCounts[group] ) {
			int new_entry = loadedCounts[ group ]++;
			
			if ( currentGroup == group ) {
				start = currentEnd;
			}
			// The first record always looks up its start, so a currentEnd left by an earlier pass
			// is never used for it.
			start = 0 == entry ? -1 : start;
			entry = new_entry;
		}
		if ( entry >= maxCounts[ group ] ) {
			return false;
		}
		
		// читаем

		start = -1 < start ? start : readOffset( group, entry );
		// Offset tables hold start positions, so the next entry's offset is this entry's end:
		// offsets 100 and 340 give a 240-byte record.
		currentEnd = readOffset( group, entry + 1 );
		
		currentGroup = group;
		
		int size = currentEnd - start;
		byte[] data = new byte[ size ];
		
		try {
			
			switch ( group ) {
			
			case 0:
				archiveFiles[ group ].read( start, data );
				if ( entry < 5 ) {
					// вырезаем из данных служебный блок, длина которого записана с 33-го байта

					int blockLength = 	
							((data[33] & 0x000000FF) << 24) +
							((data[34] & 0x000000FF) << 16) +
							((data[35] & 0x000000FF) << 8) +
							(data[36] & 0x000000FF);

					int len_clip = 4 * 3 + blockLength;
					byte newdata[] = new byte[ size - len_clip ];
					System.arraycopy( data, 0, newdata, 0, 33 );
					System.arraycopy( data, 33 + len_clip, newdata, 33, size - len_clip - 33 );

					images[entry] = Image.createImage( newdata, 0, newdata.length );
					// The font loader receives the unclipped record.
					BitmapFont.load( data, entry );
				
				} else if ( 5 == entry ) {
					images[5] = Image.createImage( data, 0, data.length );
				} else {
					// Other images stay as raw bytes until ensureImage decodes them.
					imageData[entry] = new byte[ data.length ];
					System.arraycopy( data, 0, imageData[entry], 0, data.length );
				}
				break;
				
			case 1:
				// Entry 0 first reads the four card tables through readIntArray, in this fixed
				// order, before reading its own bytes.
				if ( 0 == entry ) {
					readIntArray( sequenceA );
					readIntArray( sizes );
					readIntArray( sequenceB );
					readIntArray( groupEnds );
				}
				
				archiveFiles[ group ].read( start, data );
				
				objectData[ entry ] = data;
				break;
				
			case 2:
				archiveFiles[ group ].read( start, data );
				cardData[ entry ] = data;
				break;
				
			case 3:
				archiveFiles[ group ].read( start, data );
				eventData[ entry ] = data;
				break;
				
			case 4:
				archiveFiles[ group ].read( start, data );
				textData[ entry ] = data;
				break;

			}
			
		} catch( IOException e ) {
			// Read errors are only printed; the method still returns true.
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Frees the images that their users decode again with ensureImage: those with raw bytes that
	 * are not in the last group, whose images the screens read directly. Images decoded directly
	 * (fonts, the title) and the chart drawn at run time have no raw bytes and stay.
	 */
	public static final void releaseImages()
	{
		int[] resident = groupMembers[ groupMembers.length - 1 ];
		for ( int i = 0; i < images.length; ++i ) {
			boolean destroy = null != imageData[ i ];
			for ( int j = 0; j < resident.length; ++j ) {
				if ( resident[ j ] == i ) {
					destroy = false;
				}
			}
			if ( destroy ) {
				images[ i ] = null;
			}
		}
		System.gc();
	}

	// создаёт изображение из считанных данных, пока не хватит памяти
	public final void ensureImage( int imgIndex )
	{
		if ( null == imageData[ imgIndex ] ) {
			return;
		}
		// Retries with no limit while memory runs short, collecting garbage before each attempt and
		// sleeping one second after each failure; bytes that are no image throw to the caller.
		while ( images[ imgIndex ] == null ) {
			try {
				System.gc();
				images[ imgIndex ] = Image.createImage( imageData[ imgIndex ], 0, imageData[ imgIndex ].length );
			} catch (OutOfMemoryError ex) {
				try {
					Thread.sleep( 1000 );
					Thread.yield();
				} catch(InterruptedException ie) {
				}
			}
		}
	}
	
	/**
	 * Maps the positions chosen by assignCards to card numbers in setMode; in shuffled mode it
	 * forms the first 120 cards of the order.
	 */
	private int[] sequenceA = new int[ 120 ];
	/**
	 * Card pool that pickPracticeCard picks from, sliced per level by groupEnds.
	 */
	private int[] sequenceB = new int[ 60 ];

	/**
	 * Ring of the last ten pickPracticeCard results, in which the first -1 marks the next write slot.
	 */
	public final int[] recentCards = new int[ 10 ];
	/**
	 * First 15 cards of the last order built by setMode; assignCards checks it to avoid repeating
	 * a hand.
	 */
	public final int[] handSlots = new int[ 15 ];

	/**
	 * Six bounds per level for three levels; getPieceSpec reads sizes[level * 6 + k].
	 */
	private int[] sizes = new int[ 18 ];
	/**
	 * Exclusive end in sequenceB of each level's slice.
	 */
	private int[] groupEnds = new int[ 3 * 1 ];
	
	/**
	 * Built by setMode and walked through cursor by nextCard, prevCard and getCurrentCard.
	 */
	public static int[] order = new int[ 6 * 5 ];
	public static int cursor = 0;

	public int orderLength;

	public static Random random = new Random();
	
	public static int pendingIndex = -1;
	public static boolean shuffled = false;

	private byte[][] objectData = new byte[ 180 ][];

	private byte[][] eventData = new byte[ 50 ][];
	public static int eventIndex;
	private int eventSlot;

	public static final String[] placeholders = 
	{
		"\"PLAYER 1\"",
		"\"PLAYER 2\"",
		"\"SCORE_1\"",
		"\"SCORE_2\"",
		"\"SCORE\"",
	};

	private static byte[][] cardData = new byte[ 7 ][];
	
	
	// Ѕазовые функции API 
	
	private final void readIntArray( int[] out_data ) throws IOException
	{
		byte[] bytes = new byte[ out_data.length * 4 ];
		archiveFiles[ 1 ].read( -1, bytes );
		for ( int i = 0; i < out_data.length; ++i ) {
			out_data[ i ] = readInt( bytes, i * 4 );
		}
	}
	
	public final int getTextId( int id )
	{
		// Card records store the question text id as a little-endian int at byte 3 and the
		// explanation text id at byte 7.
		return readInt( objectData[ id ], 3 );
	}

	public final int getExplanationId( int id )
	{
		return readInt( objectData[ id ], 7 );
	}
	
	public final int getCardRound( int pieceIndex )
	{
		return objectData[pieceIndex][0];
	}

	public final int getLayout( int pieceIndex )
	{
		return objectData[pieceIndex][2];
	}
	
	public final int getImageCount( int pieceIndex )
	{
		
		// A count of 1 whose only point is -1 means the object has no points.
		if ( 1 == objectData[pieceIndex][13] &&
			-1 == objectData[pieceIndex][14] ) {
			return 0;
		}
		return objectData[pieceIndex][13];
	}
	
	public final int getImageId( int pieceIndex, int index )
	{
		if ( index >= getImageCount( pieceIndex ) ||
			objectData[pieceIndex][ 14+index ] == 0xFFFFFFFF ) {
			return -1;
		}
		return objectData[pieceIndex][ 14+index ] & 0x000000FF;
	}

	// =================================================================================
	
	public final int getChoiceCount( int pieceIndex )
	{
		return objectData[pieceIndex][12];
	}

	public final boolean isCorrectChoice( int pieceIndex, int choice )
	{
		if ( objectData[pieceIndex][11] == choice ) {
			return true;
		}
		return false;
	}
	
	public final int getCorrectChoice( int pieceIndex )
	{
		return objectData[ pieceIndex ][ 11 ];
	}
	
	public final int getLabelTextId( int pieceIndex, int valueIndex )
	{
		// Values follow the point list, 5 bytes each. With 3 points, value 2 starts at 14 + 3 + 10
		// = 27.
		int offset = (14 + objectData[pieceIndex][13]) + valueIndex * 4 + valueIndex;
		return readInt( objectData[ pieceIndex ], offset );
	}
	
	public final int getLabelImageId( int pieceIndex, int valueIndex )
	{
		// Reads the byte after value valueIndex's 4-byte int, giving -1 for 0xFF and 0 to 254
		// otherwise.
		int offset = (14 + (objectData[pieceIndex][13] & 0x000000FF)) + valueIndex * 4 + valueIndex + 4;
		byte imageByte = objectData[ pieceIndex ][ offset ];
		if ( imageByte == 0xFFFFFFFF ) {
			return imageByte;
		}
		return objectData[ pieceIndex ][ offset ] & 0x000000FF;
	}
	
	/**
	 * Builds the card order for a level. Mode 1 gives 15 cards from 6 pieces, mode 2 gives 10, and
	 * any other mode gives 30 from 18 pieces. Each piece is filled by assignCards from its
	 * getPieceSpec range and then mapped through sequenceA, and the first 15 cards are copied into
	 * handSlots for the next call.
	 */
	public final void setMode( int level, int mode )
	{
		int numItems;
		int numPieces = 6;
		
		switch ( mode ) {
		case 1:
			orderLength = 15;
			break;
			
		case 2:
			cursor = 0;
			orderLength = 10;
			break;

		default:
			// When shuffled, the order is every sequenceA entry followed by every sequenceB entry,
			// 180 cards, with no random picks.
			if ( shuffled ) {
				numItems = sequenceA.length + sequenceB.length;
				orderLength = numItems;
				order = new int[ numItems ];
				for ( int j = 0; j < numItems; ++j ) {
					order[ j ] = j;
				}
				for ( int i = 0; i < numItems; ++i ) {
					if ( i < sequenceA.length ) {
						order[ i ] = sequenceA[ order[ i ] ];
					} else {
						order[ i ] = sequenceB[ order[ i ] - sequenceA.length ];
					}
				}
				cursor = 0;
				return;
			}
			orderLength = 15 * 2;
			numPieces = 18;
			break;
		}
		int[] piece;
		        
		// choose random items in pile
		for ( int i = 0; i < numPieces; ++i ) {
			piece = getPieceSpec( level, mode, i );
			assignCards( piece[0], piece[1], piece[2], piece[3] );
		}
        
		for ( int i = 0; i < orderLength; ++i ) {
			order[i] = sequenceA[order[i]];
		}

		System.arraycopy( order, 0, handSlots, 0, 15 );
		cursor = 0;
	}
	
	// возвращает { первая позиция в order, число карт, нижняя граница, верхняя граница }
	public final int[] getPieceSpec( int level, int mode, int pieceIndex )
	{
		int[] piece = new int[]
		{
			 0,
			 0,
			 0,
			 0,
		};

		int firstPos = 0, count = 0;
		
		// Pieces are laid end to end in order. Mode 1 uses counts 2, 2, 2, 2, 2, 5 starting at
		// positions 0, 2, 4, 6, 8, 10; mode 2 uses counts 1, 1, 1, 2, 2, 3 starting at 0, 1, 2, 3,
		// 5, 7.
		switch ( mode ) {
		case 1:
			
			orderLength = 15;
			
			switch ( pieceIndex ) {
			case 0:
				firstPos = 0;
				count = 2;
				// A level's first range starts at the previous level's last bound, or at 0 for
				// level 0.
				piece[2] = level == 0 ? 0 : sizes[(level-1) * 6 + 5];
				piece[3] = sizes[ level*6 + 0 ];
				break;
				
			case 1:
				firstPos = 2;
				count = 2;
				piece[2] = sizes[ level*6 + 0 ];	
				piece[3] = sizes[ level*6 + 1 ];
				break;

			case 2:
				firstPos = 4;
				count = 2;
				piece[2] = sizes[ level*6 + 1 ];
				piece[3] = sizes[ level*6 + 2 ];
				break;

			case 3:
				firstPos = 6;
				count = 2;
				piece[2] = sizes[ level*6 + 2 ];
				piece[3] = sizes[ level*6 + 3 ];
				break;

			case 4:
				firstPos = 8;
				count = 2;
				piece[2] = sizes[ level*6 + 3 ];	
				piece[3] = sizes[ level*6 + 4 ];
				break;
				
			case 5:
				firstPos = 10;
				count = 5;
				piece[2] = sizes[ level*6 + 4 ];
				piece[3] = sizes[ level*6 + 5 ];
				break;

			}
			break;
			
		case 2:

			switch ( pieceIndex ) {
			case 0:
				firstPos = 0;
				count = 1;
				piece[2] = level == 0 ? 0 : sizes[(level-1) * 6 + 5];
				piece[3] = sizes[ level*6 + 0 ];
				break;
				
			case 1:
				firstPos = 1;
				count = 1;
				piece[2] = sizes[ level*6 + 0 ];	
				piece[3] = sizes[ level*6 + 1 ];
				break;

			case 2:
				firstPos = 2;
				count = 1;
				piece[2] = sizes[ level*6 + 1 ];
				piece[3] = sizes[ level*6 + 2 ];
				break;

			case 3:
				firstPos = 3;
				count = 2;
				piece[2] = sizes[ level*6 + 2 ];
				piece[3] = sizes[ level*6 + 3 ];
				break;

			case 4:
				firstPos = 5;
				count = 2;
				piece[2] = sizes[ level*6 + 3 ];	
				piece[3] = sizes[ level*6 + 4 ];
				break;
				
			case 5:
				firstPos = 7;
				count = 3;
				piece[2] = sizes[ level*6 + 4 ];
				piece[3] = sizes[ level*6 + 5 ];
				break;
			}
			break;
			
		default:

			int length = 6;

			// Other modes treat each block of six pieces as its own level. pieceIndex 9 gives
			// piece_i 1 and case 3, so 2 cards at position 13 drawn between sizes[8] and sizes[9].
			int piece_i = pieceIndex/length;
			switch ( pieceIndex%length ) {
			case 0:
				firstPos = piece_i*10+0;
				count = 1;
				piece[2] = piece_i == 0 ? 0 : sizes[(piece_i-1) * 6 + 5];
				piece[3] = sizes[ piece_i*6 + 0 ];
				break;
				
			case 1:
				firstPos = piece_i*10+1;
				count = 1;
				piece[2] = sizes[ piece_i*6 + 0 ];	
				piece[3] = sizes[ piece_i*6 + 1 ];
				break;

			case 2:
				firstPos = piece_i*10+2;
				count = 1;
				piece[2] = sizes[ piece_i*6 + 1 ];
				piece[3] = sizes[ piece_i*6 + 2 ];
				break;

			case 3:
				firstPos = piece_i*10+3;
				count = 2;
				piece[2] = sizes[ piece_i*6 + 2 ];
				piece[3] = sizes[ piece_i*6 + 3 ];
				break;

			case 4:
				firstPos = piece_i*10+5;
				count = 2;
				piece[2] = sizes[ piece_i*6 + 3 ];	
				piece[3] = sizes[ piece_i*6 + 4 ];
				break;
				
			case 5:
				firstPos = piece_i*10+7;
				count = 3;
				piece[2] = sizes[ piece_i*6 + 4 ];
				piece[3] = sizes[ piece_i*6 + 5 ];
				break;

			}	

		}
		
		piece[0] = firstPos;
		piece[1] = count;
		return piece;
	}
	
	private final boolean containsInHand( int level, int mode, int card )
	{
		for ( int i = 0; i < 15; ++i ) {
			if ( handSlots[ i ] == card ) {
				return true;
			}
		}
		return false;
	}
	
	// генерим наборы чисел
	
	public final void assignCards( int row, int count, int minRange, int maxRange )
	{
		// Bit n of chosen marks offset n as taken. A long shift uses only the low six bits, so
		// offsets must stay below 64 to remain distinct.
		long chosen = 0L;
		int reload = 0;

		maxRange -= minRange;
		// The probes wrap at the whole width, as the offsets taken may lie above the shrunk range.
		int width = maxRange;
		
		if ( orderLength == 15 ) {
			
			for ( int i = row; i < row + count; i++ ) {
				// After eleven rejected picks, the next pick is accepted even if that card was in
				// the previous hand.
				int retries = 10;
				while ( true ) {
					int rand = randomBelow( maxRange );
					// A collision probes upward to the next free offset, wrapping at width.
					while ( 0 != (chosen & ((long)1 << rand)) ) {
						rand++;
						if ( rand == width ) {
							rand = 0;
						}
					}
					// повторяем выбор, если такая карта уже на руках
					if ( !containsInHand( 0, 0, sequenceA[ rand + minRange ] ) || retries < 0 ) {
						maxRange--;
						order[ i ] = rand + minRange;
						chosen |= (long)1 << rand;
						break;
					}

					retries--;
				}
			}
		} else {
			for ( int i = row; i < row + count; i++ ) {
				int rand = randomBelow( maxRange-- );
				while ( 0 != (chosen & ((long)1 << rand)) ) {
					rand++;
					if ( rand == width ) {
						rand = 0;
					}
				}
				order[ i ] = rand + minRange;
				chosen |= (long)1 << rand;
			}
		}
	}
	
	public final int nextCard()
	{
		// Clamps at the last position: with orderLength 10 and cursor 9, cursor stays 9 and the
		// same card is returned again.
		cursor = ++cursor == orderLength ? orderLength-1 : cursor;
		return order[ cursor ];
	}
	
	public final int prevCard()
	{
		cursor = --cursor == -1 ? 0 : cursor;
		return order[ cursor ];
	}
	
	public final int getCurrentCard()
	{
		return order[ cursor ];
	}

	public final int pickPracticeCard( int level )
	{
		// обычный рандом
		int startIndex = 0 == level ? 0 : groupEnds[level-1];
		int range = groupEnds[level] - startIndex;
		
		int i;
		// The first -1 is the write slot. Every write re-marks the following slot as -1, so one is
		// always found.
		for ( i = 0; i < 10; ++i ) {
			if ( recentCards[i] == -1 ) {
				break;
			}
		}
		
		// избегаем повторения последних 10 вытянутых карт
		int retries = 10;
		int idx;
		do {
			idx = randomBelow( range );
			
			int k;
			// Checks the ten ring slots before i, wrapping negative indices. Ending at k = i - 11
			// means no match, and after eleven tries the last pick is kept.
			for ( k = i-1; k > i-1-10; k-- ) {
				if ( recentCards[k<0?k+10:k] == idx ) {
					break;
				}
			}
			retries--;
			if ( k == i-1-10 ){
				break;
			}
		} while ( retries >= 0 );

		recentCards[ i ] = idx;
		++i;
		// Marks the next slot, modulo 10, as the new write position.
		recentCards[ i % 10 ] = -1;
		
		return sequenceB[ startIndex + idx ];
	}

	public final int randomBelow( int maxRange )
	{
		int rand;
		if ( 1 < maxRange ) {
			// Keeping the low 16 bits makes the value non-negative, so the result is 0 to maxRange
			// - 1; ranges of 1 or less give 0.
			rand = random.nextInt();
			rand = rand & 0x0000FFFF;
			rand = rand % (maxRange);
		} else {
			rand = 0;
		}
		return rand;
	}
	
	public final int getEventTime()
	{
		// Event records hold one leading byte, then 6-byte slots: a time byte, a 4-byte length at
		// +1 and a target byte at +5.
		return eventData[eventIndex][ 1+eventSlot*6+0 ];
	}

	public final int getEventLength()
	{
		return readInt( eventData[eventIndex], 1+eventSlot*6+1 );
	}

	public final int getEventTarget()
	{
		return eventData[eventIndex][ 1+eventSlot*6+5 ];
	}
	
	public final boolean selectEvent( int index )
	{
		if ( index >= eventData.length ) {
			return false;
		}
		eventIndex = index;
		// Each selected event starts again from its first slot.
		eventSlot = 0;
		return true;
	}

	public final boolean advanceEvent()
	{
		eventSlot++;
		// Fails once the new slot's fifth byte lies past the end of the record.
		if ( 1+eventSlot*6+4 >= eventData[eventIndex].length ) {
			return false;
		}
		return true;
	}

	// подставляет имена и очки вместо первого вхождения каждой метки
	public static final String formatText( int index, String name1, String name2, int score0, int score1 )
	{
		String textBase = getText( index );
		
		String value;
		int start;
		for ( int i = 0; i < 5; i++ ) {
			if ( ( 
					start = textBase.indexOf( placeholders[ i ] ) 
					) != -1 ) {
				switch ( i ) {
				case 0:
					value = name1;
					break;

				case 1:
					value = name2;
					break;

				case 2:
					value = Integer.toString( score0 );
					break;

				case 3:
					value = Integer.toString( score1 );
					break;
	            	
				// The SCORE marker takes score0, the same value as SCORE_1.
				case 4:
					value = Integer.toString( score0 );
					break;

				default:
					value = "";
				}
				// Splices the value in place of the whole marker, quotes included.
				textBase = textBase.substring( 0, start ) + value + 
						textBase.substring( start + placeholders[ i ].length(), textBase.length() );
			} 
		}
        
		return textBase;
	}
	
	public static final int puzzleTextId( int index )
	{
		return readInt( cardData[ index ], 2 );
	}

	public static final int puzzleAnswerId( int index )
	{
		return readInt( cardData[ index ], 7 );
	}

	public static final int puzzleImageId( int index )
	{
		return cardData[ index ][ 6 ] & 0x000000FF;
	}
	
	// для записи 6 достаточно, чтобы в ответе были буквы 'b', 'g' и 'h'
	public static final boolean checkPuzzleAnswer( int index, String answer )
	{
		String trimmed = answer.trim();
		String prepared = trimmed.toLowerCase();
		
		// Only the answer is trimmed; both sides are lowercased before comparing.
		String refValue = getText( puzzleAnswerId(index) ).toLowerCase();
		if ( index != 6 ) {
			return prepared.equals(refValue);
		}
		boolean hasB = false;
		boolean hasG = false;
		boolean hasH = false;
		
		for ( int i = 0, l = prepared.length(); i < l; ++i ) {
			if ( prepared.charAt( i ) == 'b' ) {
				hasB = true;
			} else if ( prepared.charAt( i ) == 'g' ) {
				hasG = true;
			} else if ( prepared.charAt( i ) == 'h' ) {
				hasH = true;
			}
		}
		
		if ( hasB && hasG && hasH ) {
			return true;
		}
		return false;
	}

	// строка без последнего символа записи
	public static final String getText( int index ) 
	{
		// Bytes are decoded with the platform default charset. An empty record would make length -
		// 1 negative and substring throw, so every record needs at least one byte.
		String text = new String( textData[index] );
		return text.substring( 0, text.length() - 1 );
	}
	
	// возвращает число частей строки, разделённых '|'
	public static final int countParts( String src )
	{
		int count = 0;
		// getPart returns null only when the string has fewer separators than requested, so
		// "a|b|c" gives 3 and an empty string gives 1.
		while ( null != getPart( src, count++ ) ) {
			;
		}
		return count-1;
	}
	
	public static final String getPart( String text, int sub_index )
	{
		int index = 0;
		// Skips past sub_index separators. If the text runs out first, sub_index stays above 0 and
		// the method returns null.
		while ( 0 != sub_index && index < text.length() ) {
			if ( '|' == text.charAt( index ) ) {
				sub_index--;
			}
			index++;
		}
		
		if ( 0 != sub_index ) {
			return null;
		}
		
		String displayed = "";

		char nextChar;
		while ( index < text.length() && '|' != (nextChar = text.charAt( index )) ) {
			displayed += nextChar;
			index++;
		}

		return displayed;
	}
	
	public static final int readInt( byte[] array, int offset )
	{
		int res = 0;
		for ( int i = offset; i < offset + 4; ++i ) {
			// Little-endian: the bytes 0x10, 0x02, 0, 0 give 528.
			res += (array[i] & 0x000000FF) << ( (i-offset)*8 );
		}
		return res;
	}
	
	private final int readOffset( int group, int index )
	{
		byte[] buf = new byte[4];
		
		// вычисл€ем смещение в файле по начальному смещению и
		// индексу
		int start = fileOffsets[group] + 4 * index;
		// A failed read leaves buf zeroed, so the offset returned is 0.
		try {
			archiveFiles[5].read( start, buf );
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// читаем буфер и конвертируем в число
		return readInt( buf, 0 );
	}
	
	public static final void initialize()
	{
		int[] keys = {
			40, 16, 17, 18
		};
		for ( int i = 0; i < keys.length; ++i ) {
			KeyFlags.clearKey( keys[i] );
		}
	}
}
