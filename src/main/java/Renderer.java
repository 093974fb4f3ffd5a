/*
 * Loads a level's geometry, textures, shapes and palettes from bundled resources into static
 * arrays, then renders a first-person view into pixels. Setup runs in a fixed order. initRenderer
 * reads the sine table and palettes. loadMap reads the index tables and the map header. loadLevel
 * reads the rest of the map, queues every texture and shape it needs, and unpacks them with
 * loadBitShapes and then loadTextures. Each frame, renderView builds the view transform, clears
 * the frame and depth buffer, and walks the BSP tree nearest side first. Wall columns fill
 * depthBuffer, and things are gathered into a far-to-near list that is drawn afterwards.
 */
import java.io.IOException;
import java.io.InputStream;

public final class Renderer
{
  /**
   * horizonY is the screen row that wall tops and sprite runs are measured from. screenWidth must
   * be set before initRenderer, because that method sizes the per-column arrays from it.
   */
  public static int screenWidth, screenHeight, horizonY;
  /**
   * Shifts geometry vertically. Walls use (32 - eyeHeight) above the horizon and sprite runs use
   * (top + eyeHeight) below it, so raising it moves walls down and sprites down by the same scaled
   * amount.
   */
  public static int eyeHeight = 4;
  /**
   * ARGB frame buffer, row-major with a stride of screenWidth. drawSpan writes down a column, so
   * one span touches one pixel per row.
   */
  public static int [ ] pixels;
  /**
   * BSP nodes. Index 0 is the root for both renderNode and linkThing.
   */
  public static SpriteSlot [ ] treeNodes;
  /**
   * Map segments in file order. A leaf refers to a run of them by its first index and a count.
   */
  public static Slot [ ] segments;
  /**
   * The map's things, followed by 8 projectile slots and then 8 effect slots, all filled by
   * loadLevel.
   */
  public static ActorNode [ ] things;
  /**
   * Each entry's low 10 bits are a blockFlags cell index. findIndex needs the entries ascending in
   * those bits.
   */
  public static int [ ] cellEvents;
  /**
   * Three ints per command: a signed type byte, then two 32-bit values from the map.
   */
  public static int [ ] mapCommands;
  public static StringBuffer [ ] mapStrings;
  /**
   * A 32 x 32 grid indexed x + (y << 5). Bits 0..1 come from the packed table at the end of the
   * map, bit 4 from segments with texture id 7, and bit 8 from cellEvents with any of bits 19..24
   * set.
   */
  public static byte [ ] blockFlags;
  public static StringBuffer mapName;
  public static int levelNumber;
  public static int loadingColor, gameMode, mapTheme;
  public static ActorNode [ ] projectiles;
  public static ActorNode [ ] effects;
  public static int thingCount;
  /**
   * Each one holds free memory before a load step. The step then subtracts free memory after it,
   * leaving the bytes that step consumed.
   */
  public static long memBeforeMap, memBeforeStrings, memBeforeSprites, memBeforeBitShapes, memBeforeSegments, memBeforeThings, memBeforeNodes, memBeforeTexels, memBeforePalettes, memBeforeMappings;
  /**
   * One row each, screenWidth long. loadMap sets element 0 and loadLevel copies it across, so
   * clearFrame can fill whole rows with one arraycopy each.
   */
  public static int [ ] floorColors, ceilColors;
  /**
   * Set per thing by drawThing and for the whole frame by renderBsp. The draw methods read it when
   * copying a palette into spanBuffer.
   */
  public static boolean redTint;
  /**
   * View transform rows in 16.16. Depth is x * aheadX + y * aheadY + aheadBase, and the side
   * offset uses the side row the same way. renderView sets both.
   */
  public static int aheadX, aheadY, aheadBase, sideX, sideY, sideBase;
  /**
   * 256 steps per full turn, with values shifted right by 16 when applied, so they are 16.16 fixed
   * point.
   */
  public static int [ ] sinTable;
  public static boolean renderDisabled = false;
  public static boolean noClipping = false;
  public static boolean useSimpleRender = false;
  public static boolean hideSegments = false, hideThings = false;
  public static int segmentCount;
  public static int wallCount, nodeVisits, thingVisits, spriteCount, cameraX, cameraY;
  /**
   * Per-column depth of the nearest wall drawn so far, where larger means farther.
   * Integer.MAX_VALUE marks a column that no wall has covered yet. Walls write it; sprites only
   * test against it.
   */
  public static int [ ] depthBuffer;
  /**
   * Head of this frame's thing list, linked through next and sorted by descending depth. Drawing
   * it in order paints nearer things last.
   */
  public static ActorNode thingListHead;
  /**
   * Holds 64 entries, allocated in loadLevel. After loadTextures sorts it by file offset it is set
   * to null.
   */
  public static int [ ] textureQueue;
  public static int textureQueueCount;
  /**
   * Holds 256 entries, including partner frames added by queueShape. loadBitShapes and
   * loadTextures sort it in place.
   */
  public static int [ ] shapeQueue;
  public static int shapeQueueCount;
  /**
   * One 4-bit palette index per byte. Each wall texture is 4096 bytes stored column by column (64
   * per column); shape texels follow the textures.
   */
  public static byte [ ] texels;
  /**
   * ARGB colours. Each texture or shape uses the 16 consecutive entries that start at the second
   * word of its offset pair.
   */
  public static int [ ] palette;
  /**
   * Per shape: two words of texel base (low, high), the first and last column, one run-list offset
   * per column, then the runs. Each run is a word of row (low byte) and length (high byte),
   * followed by its texel index within the shape. Each column's list ends at 127.
   */
  public static short [ ] shapeData;
  /**
   * Two ints per id. Word 2*id is the data position (a file offset until loading replaces it);
   * word 2*id + 1 is the first palette entry.
   */
  public static int [ ] texOffsets, shapeOffsets;
  /**
   * Map ids to texture and shape numbers. Segments and texture things go through textureTable;
   * other things go through shapeTable.
   */
  public static short [ ] textureTable, shapeTable;
  public static int bitShapeSize;
  public static Class selfClass;
  /**
   * Every reader works in chunks of at most 256 bytes, and readShort and readInt read from this
   * buffer.
   */
  public static byte [ ] readBuffer;
  public static InputStream mapStream, mapPackStream;
  /**
   * The 16 ARGB colours of the texture or shape being drawn, indexed directly by texel values.
   */
  public static final int [ ] spanBuffer = new int [ 16 ];
  /**
   * Screen centre in 16.16, less half a pixel. With screenWidth 176 it is (88 << 16) - 32768, or
   * 87.5.
   */
  public static int focalOffset;
  /**
   * Working copy that transforms, clipping and projection overwrite, so the stored segments keep
   * their map coordinates. isNodeHidden, renderNode and drawThingSprite all fill it before use.
   */
  public static final Slot scratchSegment = new Slot ( );
  /**
   * Index of the map segment being drawn. projectSegment tags that segment, and renderAllSegments
   * also sets it while drawing things.
   */
  public static int currentSegment;
  public static long frameStartMs, frameEndMs;
  /**
   * Little-endian signed 16-bit value at readBuffer[p]. For example, bytes 0x34, 0x12 give 0x1234.
   */
  public static final short readShort ( int p )
  { return ( short ) ( ( readBuffer [ p + 0 ] & 0xFF ) + ( ( readBuffer [ p + 1 ] << 8 ) & 0xFF00 ) ); }
  /**
   * Little-endian 32-bit value. Every byte is masked, so sign extension cannot leak into the
   * higher bytes.
   */
  public static final int readInt ( int p )
  {
    return ( ( readBuffer [ p + 3 ] << 24 ) & 0xFF000000 ) |
        ( ( readBuffer [ p + 2 ] << 16 ) & 0xFF0000 ) |
        ( ( readBuffer [ p + 1 ] << 8 ) & 0xFF00 ) |
        ( ( readBuffer [ p + 0 ] ) & 0xFF );
  }
  /**
   * Unsigned byte times 8, which is how map coordinates are stored: 0x10 becomes 128.
   */
  public static final short readScaledByte ( int p )
  { return ( short ) ( ( readBuffer [ p ] & 0xFF ) << 3 ); }
  /**
   * Binary search of cellEvents by the low 10 bits of each entry, which must be ascending in those
   * bits. Returns the index, or -1.
   */
  public static final int findIndex ( int item )
  {
    int [ ] id = cellEvents;
    int a = 0, b = id.length, c;
    do
    {
      // Midpoint of a..b. Here b is exclusive, and a is set to the midpoint itself rather than one
      // past it.
      c = a + ( ( b - a ) >> 1 );
      int t = ( id [ c ] & 0x3FF );
      if ( t == item ) return c;
      if ( item < t )
        b = c;
      else a = c;
    } while ( c != 0 && c != b - 1 );
    return -1;
  }
  /**
   * Counts the opaque texels of a queued shape, which sets how much of texels it needs.
   * shapeOffsets must already point into shapeData, so this only works after loadBitShapes.
   */
  public static final int computeShapeSize ( int shapeId )
  {
    int ptr = shapeOffsets [ shapeId * 2 ];
    short minRow = shapeData [ ptr + 2 ], maxRow = shapeData [ ptr + 3 ];
    int n = 0;
    int rows = ptr + 4;
    // Header words 2 and 3 bound the columns. Each column's run list is reached through its offset
    // word, as drawSpriteSegment does.
    for ( short j = minRow; j <= maxRow; ++j )
    {
      short s;
      int p = ptr + shapeData [ rows + ( j - minRow ) ] + 2;
      while ( ( ( s = shapeData [ p ] ) & 0xFF ) != 127 )
      {
        // The high byte of a run word is its length.
        n += s >> 8;
        p += 2;
      }
    }
    // Rounded up to even because texels are packed two per file byte: runs of 3 and 4 give 7,
    // stored as 8.
    return n + 1 & -2;
  }
  /**
   * Joins header words 0 and 1 into one 32-bit value: the file texel position before loadTextures,
   * the texels index after it.
   */
  public static final int getShapeBase ( int shapeId )
  {
    int ptr = shapeOffsets [ shapeId * 2 ];
    return ( ( shapeData [ ptr + 0 ] ) & 0xFFFF ) | ( shapeData [ ptr + 1 ] << 16 );
  }
  /**
   * Unpacks the queued textures from wtexels.bin and shape texels from stexels.bin into texels,
   * one 4-bit index per byte. This must run after loadBitShapes, because shape sizes and bases come
   * from shapeData. Afterwards texOffsets and the shapeData bases hold positions in texels rather
   * than file positions.
   */
  public static final void loadTextures ( )
  {
    try
    {
      int n, listPos;
      memBeforeTexels = DoomRPG.runtime.freeMemory ( );
      // Bubble sort by file offset so the wall stream is only read forward. Equal offsets end up
      // next to each other, which the reuse test below depends on.
      for ( n = 0; n < textureQueueCount - 1; ++n )
        for ( listPos = 0; listPos < textureQueueCount - 1 - n; ++listPos )
          if ( texOffsets [ textureQueue [ listPos + 1 ] * 2 ] < texOffsets [ textureQueue [ listPos + 0 ] * 2 ] )
          {
            int s = textureQueue [ listPos + 0 ];
            textureQueue [ listPos + 0 ] = textureQueue [ listPos + 1 ];
            textureQueue [ listPos + 1 ] = s;
          }
      // The same forward-only ordering for shapes, keyed on their texel base in stexels.bin.
      for ( n = 0; n < shapeQueueCount - 1; ++n )
        for ( listPos = 0; listPos < shapeQueueCount - 1 - n; ++listPos )
          if ( getShapeBase ( shapeQueue [ listPos + 1 ] ) < getShapeBase ( shapeQueue [ listPos + 0 ] ) )
          {
            int s = shapeQueue [ listPos + 0 ];
            shapeQueue [ listPos + 0 ] = shapeQueue [ listPos + 1 ];
            shapeQueue [ listPos + 1 ] = s;
          }
      // Every texture is 64 x 64 texels; each shape adds its opaque texel count.
      n = textureQueueCount * 64 * 64;
      // Sizes are computed before any data is read so texels can be allocated once at its final
      // length.
      int [ ] shapeSizes = new int [ shapeQueueCount ];
      for ( listPos = 0; listPos < shapeQueueCount; ++listPos )
      {
        shapeSizes [ listPos ] = computeShapeSize ( shapeQueue [ listPos ] );
        n += shapeSizes [ listPos ];
      }
      texels = new byte [ n ];
      InputStream f = selfClass.getResourceAsStream ( "/wtexels.bin" );
      DoomCanvas.drawLoadingSpinner ( );
      int tick = 0;
      // The header's count of wall texel bytes. Doubled, it becomes the texel position where shape
      // data begins.
      readFully ( f, readBuffer, 4 );
      int wallTexelSize = readInt ( 0 );
      int out = 0, lastOff = -1, streamPos = 0, texStart = 0;
      for ( int k = 0; k < textureQueueCount; ++k )
      {
        int idx = textureQueue [ k ] * 2;
        int off;
        // An id whose data offset matches the previous one shares that data. It points at the copy
        // just unpacked, and no bytes are read.
        if ( ( off = texOffsets [ idx ] ) == lastOff )
        {
          texOffsets [ idx ] = texStart;
          continue;
        }
        lastOff = off;
        if ( ++tick == 3 )
        {
          DoomCanvas.drawLoadingSpinner ( );
          tick = 0;
        }
        // Offsets count texels, two per byte, so skipping from texel 4096 to texel 8192 reads and
        // drops 2048 bytes in 8 chunks.
        if ( off > streamPos )
        {
          int skip = ( off - streamPos ) / 2;
          for ( int s = 0; s < skip; s += 256 )
            readFully ( f, readBuffer, s + 256 > skip ? skip - s : 256 );
          streamPos += off - streamPos;
        }
        else if ( streamPos != off ) throw new Exception ( "passed texture offset texOfs:" + off + " streamPos:" + streamPos );
        texStart = out;
        // 2048 bytes unpack to 4096 texels, one 64 x 64 texture.
        for ( int s = 0; s < 2048; s += 256 )
        {
          int len = s + 256 > 2048 ? 2048 - s : 256;
          readFully ( f, readBuffer, len );
          // each byte holds two 4-bit palette indices
          for ( int b = 0; b < len; ++b )
          {
            int v = ( readBuffer [ b ] ) & 0xFF;
            // The low nibble comes first, so byte 0x4A gives texels 0xA then 0x4.
            texels [ out++ ] = ( byte ) ( v & 0xF );
            texels [ out++ ] = ( byte ) ( ( v >> 4 ) & 0xF );
          }
        }
        streamPos += 4096;
        // From here on texOffsets holds texels positions, which drawWallSegment reads.
        texOffsets [ 2 * textureQueue [ k ] ] = texStart;
      }
      f.close ( );
      textureQueue = null;
      System.gc ( );
      int texPos = wallTexelSize * 2;
      int lastShape = -1;
      InputStream shapeStream;
      readFully ( shapeStream = selfClass.getResourceAsStream ( "/stexels.bin" ), readBuffer, 4 );
      for ( int k = 0; k < shapeQueueCount; ++k )
      {
        int shapePos;
        // Ids that alias the same shapeData block arrive next to each other after the sort. They
        // only need the header rewritten with the position already unpacked.
        if ( ( shapePos = shapeOffsets [ shapeQueue [ k ] * 2 ] ) == lastShape )
        {
          shapeData [ shapePos ] = ( short ) ( texStart & 0xFFFF );
          shapeData [ shapePos + 1 ] = ( short ) ( ( texStart >> 16 ) & 0xFFFF );
        }
        else
        {
          lastShape = shapePos;
          if ( ++tick == 3 )
          {
            DoomCanvas.drawLoadingSpinner ( );
            tick = 0;
          }
          // The stexels.bin texel position that loadBitShapes copied from the file header.
          int texelBase = shapeData [ shapePos ] & 0xFFFF | ( shapeData [ shapePos + 1 ] << 16 );
          int size = shapeSizes [ k ];
          texStart = out;
          // Same forward skip as for walls, counted in texels and read in bytes.
          if ( texelBase > texPos )
          {
            int skip = ( texelBase - texPos ) / 2;
            for ( int s = 0; s < skip; s += 256 )
              readFully ( shapeStream, readBuffer, s + 256 > skip ? skip - s : 256 );
            texPos += skip * 2;
          }
          else if ( texelBase != texPos ) throw new Exception ( "passed texel position: texelBase:" + texelBase + " streamPos:" + texPos );
          int bytes = size / 2;
          for ( int s = 0; s < bytes; s += 256 )
          {
            int len = s + 256 > bytes ? bytes - s : 256;
            readFully ( shapeStream, readBuffer, len );
            for ( int b = 0; b < len; ++b )
            {
              int v = ( readBuffer [ b ] ) & 0xFF;
              texels [ out++ ] = ( byte ) ( v & 0xF );
              texels [ out++ ] = ( byte ) ( ( v >> 4 ) & 0xF );
            }
          }
          texPos += bytes * 2;
          // The header now holds the texels index, which getShapeBase and the sprite drawers add
          // run offsets to.
          shapeData [ shapePos ] = ( short ) ( texStart & 0xFFFF );
          shapeData [ shapePos + 1 ] = ( short ) ( ( texStart >> 16 ) & 0xFFFF );
        }
      }
      shapeQueue = null;
      shapeStream.close ( );
      System.gc ( );
      memBeforeTexels -= DoomRPG.runtime.freeMemory ( );
    }
    catch ( Throwable thrown )
    {
      // Rethrows the original error unchanged, including checked ones, without wrapping it.
      throw Renderer.<RuntimeException>sneakyThrow ( thrown );
    }
  }
  /**
   * Reads every 16-bit colour from palettes.bin into palette as opaque ARGB. The file is opened
   * twice: once to learn the size, then again with the 4-byte size header skipped.
   */
  public static final void loadPalettes ( ) throws IOException
  {
    System.gc ( );
    memBeforePalettes = DoomRPG.runtime.freeMemory ( );
    InputStream f;
    readFully ( f = selfClass.getResourceAsStream ( "/palettes.bin" ), readBuffer, 4 );
    int dataSize = readInt ( 0 );
    f.close ( );
    System.gc ( );
    // Two bytes per colour, so the entry count is dataSize / 2.
    int len = dataSize / 2, chunkLen, outPos = 0, i, j, r, g, b;
    short s;
    palette = new int [ len ];
    readFully ( f = selfClass.getResourceAsStream ( "/palettes.bin" ), readBuffer, 4 );
    i = outPos = 0;
    while ( i < dataSize )
    {
      chunkLen = i + 256 > dataSize ? dataSize - i : 256;
      readFully ( f, readBuffer, chunkLen );
      // RGB565 entries expanded to ARGB8888
      for ( j = 0; j < chunkLen; j += 2 )
      {
        r = ( ( s = readShort ( j ) ) & 31 );
        // The top bits are repeated into the new low bits so full intensity stays full. Red 31
        // becomes 248 | 7 = 255, and green 63 becomes 252 | 3 = 255. Red sits in the low 5 bits
        // and blue in the high 5, so 0x001F gives 0xFFFF0000.
        r = ( r << 3 ) | ( r >> 2 );
        g = ( ( s >> 5 ) & 63 );
        g = ( g << 2 ) | ( g >> 4 );
        b = ( ( s >> 11 ) & 31 );
        b = ( b << 3 ) | ( b >> 2 );
        palette [ outPos++ ] = 0xFF000000 | ( r << 16 ) | ( g << 8 ) | b;
      }
      // Steps by a whole chunk. The last chunk may be shorter, and the loop bound stops after it.
      i = i + 256;
    }
    f.close ( );
    System.gc ( );
    memBeforePalettes -= DoomRPG.runtime.freeMemory ( );
  }
  /**
   * Converts the column bitmasks in bitshapes.bin into run lists in shapeData for every queued
   * shape. Runs after loadLevel has filled shapeQueue and before loadTextures.
   */
  public static final void loadBitShapes ( ) throws IOException
  {
    InputStream in;
    System.gc ( );
    memBeforeBitShapes = DoomRPG.runtime.freeMemory ( );
    // One unsigned entry per file byte; bitShapeSize is the file size read in initRenderer.
    short [ ] bitShapeData = new short [ bitShapeSize ];
    // The first 4 bytes hold the size already read into bitShapeSize, so they are skipped.
    readFully ( in = selfClass.getResourceAsStream ( "/bitshapes.bin" ), readBuffer, 4 );
    int a = 0, i, n, count = bitShapeSize;
    n = 0;
    while ( n < count )
    {
      i = n + 256 > count ? count - n : 256;
      readFully ( in, readBuffer, i );
      for ( int j = 0; j < i; ++j )
        bitShapeData [ a++ ] = ( short ) ( ( readBuffer [ j ] ) & 0xFF );
      n = n + 256;
    }
    in.close ( );
    System.gc ( );
    // Sorted by file offset so that equal offsets, whether from aliased ids or repeated ids, end
    // up next to each other.
    for ( a = 0; a < shapeQueueCount - 1; ++a )
      for ( i = 0; i < shapeQueueCount - 1 - a; ++i )
        if ( shapeOffsets [ shapeQueue [ i + 1 ] * 2 ] < shapeOffsets [ shapeQueue [ i ] * 2 ] )
        {
          int s = shapeQueue [ i ];
          shapeQueue [ i ] = shapeQueue [ i + 1 ];
          shapeQueue [ i + 1 ] = s;
        }
    int shapePos, wallShapeId, k;
    i = shapePos = 0;
    n = -1;
    // Bytes 6..7 of each shape header are a little-endian size in shapeData words. It is added
    // once per distinct offset so the array can be allocated at its exact size.
    for ( a = 0; a < shapeQueueCount; ++a )
      if ( ( shapePos = shapeOffsets [ shapeQueue [ a ] * 2 ] ) != n )
      {
        i += ( ( ( bitShapeData [ shapePos + 6 ] ) & 0xFF ) | ( ( bitShapeData [ shapePos + 7 ] << 8 ) & 0xFF00 ) );
        n = shapePos;
      }
    DoomCanvas.drawLoadingSpinner ( );
    shapeData = new short [ i ];
    i = n = 0;
    int shapeStart = 0, shapePtr = -1;
    for ( a = 0; a < shapeQueueCount; ++a )
    {
      wallShapeId = shapeQueue [ a ];
      // A partner frame may repeat an id queued before it; that id already points into shapeData.
      for ( k = 0; k < a && shapeQueue [ k ] != wallShapeId; ++k ) ;
      if ( k < a ) continue;
      // A different id whose file offset matches the shape just converted shares its shapeData
      // block.
      if ( ( shapePos = shapeOffsets [ wallShapeId * 2 ] ) == shapePtr )
        shapeOffsets [ wallShapeId * 2 ] = shapeStart;
      else
      {
        // Here i is a counter for the loading spinner, reused from the sizing pass above.
        if ( ++i == 3 )
        {
          DoomCanvas.drawLoadingSpinner ( );
          i = 0;
        }
        shapePtr = shapePos;
        // Header bytes 8..11 are the first and last column, then the first and last row. Each
        // column's bitmask follows from byte 12, bytesPerColumn bytes per column.
        count = bitShapeData [ shapePos + 8 + 1 ] - bitShapeData [ shapePos + 8 ] + 1;
        int rowCount, bytesPerColumn;
        rowCount = bitShapeData [ shapePos + 8 + 3 ] - bitShapeData [ shapePos + 8 + 2 ] + 1;
        // Rounds up to whole bytes: 10 rows need 2 bytes per column.
        bytesPerColumn = rowCount % 8 != 0 ? rowCount / 8 + 1 : rowCount / 8;
        shapeStart = n;
        // Copies the file texel base from bytes 0..3. loadTextures later replaces it with a texels
        // index.
        shapeData [ n++ ] = ( short ) ( ( bitShapeData [ shapePos ] & 0xFF ) | ( ( bitShapeData [ shapePos + 1 ] << 8 ) & 0xFF00 ) );
        shapeData [ n++ ] = ( short ) ( ( bitShapeData [ shapePos + 2 ] & 0xFF ) | ( ( bitShapeData [ shapePos + 3 ] << 8 ) & 0xFF00 ) );
        shapeData [ n++ ] = bitShapeData [ shapePos + 8 ];
        shapeData [ n++ ] = bitShapeData [ shapePos + 8 + 1 ];
        int nRun, runStart, col, p;
        short start, end;
        // convert each column's bitmask into (row, length) runs terminated by 127
        for ( nRun = col = 0, n += count; col < count; ++col )
        {
          // Stored minus 2 so that readers, who add ptr and 2, land on the column's first run.
          // That is, ptr + stored + 2 equals n.
          shapeData [ shapeStart + col + 4 ] = ( short ) ( n - shapeStart - 2 );
          p = shapePos + 8 + 4 + col * bytesPerColumn;
          start = 0;
          while ( start < rowCount )
          {
            // Bits are least significant first: row r is bit r & 7 of byte r / 8.
            while ( start < rowCount && ( bitShapeData [ p + ( start / 8 ) ] & ( 1 << ( start & 7 ) ) ) == 0 )
              ++start;
            if ( start == rowCount ) break;
            end = start;
            runStart = nRun;
            while ( start < rowCount && ( bitShapeData [ p + ( start / 8 ) ] & ( 1 << ( start & 7 ) ) ) != 0 )
            {
              ++start;
              ++nRun;
            }
            // Adds the first row from the header. If the first row is 5 and bits 2..4 are set, the
            // word is 7 | 3 << 8 = 0x0307, and the next word is the count of opaque texels before
            // this run.
            shapeData [ n++ ] = ( short ) ( ( ( end + ( bitShapeData [ shapePos + 8 + 2 ] ) ) & 0xFF ) | ( ( start - end ) << 8 ) );
            shapeData [ n++ ] = ( short ) ( runStart );
          }
          // Readers stop at the first word whose low byte is 127.
          shapeData [ n++ ] = 127;
        }
        // Every later lookup of this id reads the shape from shapeData instead of the file.
        shapeOffsets [ wallShapeId * 2 ] = shapeStart;
      }
    }
    System.gc ( );
    memBeforeBitShapes -= DoomRPG.runtime.freeMemory ( );
  }
  /**
   * Reads mappings.bin, which starts with four counts followed by four tables in fixed order. It
   * is opened once for the counts and again to stream the tables, so each array is allocated
   * before it is filled.
   */
  public static final void loadMappings ( ) throws IOException
  {
    InputStream ms;
    System.gc ( );
    memBeforeMappings = DoomRPG.runtime.freeMemory ( );
    readFully ( ms = selfClass.getResourceAsStream ( "/mappings.bin" ), readBuffer, 16 );
    int textureCount = readInt ( 0 ), shapeCount = readInt ( 4 ), floorIndexCount = readInt ( 8 ), wallIndexCount = readInt ( 12 );
    ms.close ( );
    System.gc ( );
    texOffsets = new int [ textureCount * 2 ];
    shapeOffsets = new int [ shapeCount * 2 ];
    textureTable = new short [ floorIndexCount ];
    shapeTable = new short [ wallIndexCount ];
    int n, chunkLen, a = 0, i = 0, k;
    readFully ( ms = selfClass.getResourceAsStream ( "/mappings.bin" ), readBuffer, 16 );
    k = a = 0;
    // Each texture has two ints, so 8 bytes. A 256-byte chunk is a multiple of both 4 and 2, so no
    // value is ever split across chunks.
    n = textureCount * 8;
    while ( a < n )
    {
      chunkLen = a + 256 > n ? n - a : 256;
      readFully ( ms, readBuffer, chunkLen );
      for ( i = 0; i < chunkLen; i += 4 )
        texOffsets [ k++ ] = readInt ( i );
      a = a + 256;
    }
    k = a = 0;
    n = shapeCount * 8;
    while ( a < n )
    {
      chunkLen = a + 256 > n ? n - a : 256;
      readFully ( ms, readBuffer, chunkLen );
      for ( i = 0; i < chunkLen; i += 4 )
        shapeOffsets [ k++ ] = readInt ( i );
      a = a + 256;
    }
    k = a = 0;
    n = floorIndexCount * 2;
    while ( a < n )
    {
      chunkLen = a + 256 > n ? n - a : 256;
      readFully ( ms, readBuffer, chunkLen );
      for ( i = 0; i < chunkLen; i += 2 )
        textureTable [ k++ ] = readShort ( i );
      a = a + 256;
    }
    k = a = 0;
    n = wallIndexCount * 2;
    while ( a < n )
    {
      chunkLen = a + 256 > n ? n - a : 256;
      readFully ( ms, readBuffer, chunkLen );
      for ( i = 0; i < chunkLen; i += 2 )
        shapeTable [ k++ ] = readShort ( i );
      a = a + 256;
    }
    ms.close ( );
    System.gc ( );
    memBeforeMappings -= DoomRPG.runtime.freeMemory ( );
  }
  /**
   * screenWidth must be set first, because the column arrays and focalOffset are derived from it.
   * It also loads the palettes, which every later draw needs.
   */
  public static final void initRenderer ( ) throws IOException, ClassNotFoundException
  {
    // Resources are looked up through this class, which is why every loader uses selfClass.
    selfClass = Class.forName ( "Renderer" );
    blockFlags = new byte [ 1024 ];
    projectiles = new ActorNode [ 8 ];
    effects = new ActorNode [ 8 ];
    readBuffer = new byte [ 256 ];
    mapName = new StringBuffer ( 16 );
    sinTable = new int [ 256 ];
    int n = 0;
    InputStream ms = selfClass.getResourceAsStream ( "/sintable.bin" );
    // Four 256-byte reads of 64 ints each fill all 256 entries.
    for ( int count = 0; count < 4; ++count )
    {
      readFully ( ms, readBuffer, 256 );
      for ( int i = 0; i < 256; i += 4 )
        sinTable [ n++ ] = readInt ( i );
    }
    ms.close ( );
    System.gc ( );
    readFully ( ms = selfClass.getResourceAsStream ( "/bitshapes.bin" ), readBuffer, 4 );
    bitShapeSize = readInt ( 0 );
    ms.close ( );
    System.gc ( );
    floorColors = new int [ screenWidth ];
    ceilColors = new int [ screenWidth ];
    depthBuffer = new int [ screenWidth ];
    focalOffset = ( screenWidth / 2 << 16 ) - 32768;
    loadPalettes ( );
  }
  /**
   * Drops level data so it can be collected. The sine table, palette and read buffer are kept for
   * the next level.
   */
  public static final void freeAssets ( )
  {
    texels = null;
    shapeData = null;
    if ( projectiles != null )
      for ( int i = 0; i < 8; ++i )
        projectiles [ i ] = null;
    if ( effects != null )
      for ( int i = 0; i < 8; ++i )
        effects [ i ] = null;
    if ( things != null )
    {
      for ( int i = 0; i < things.length; ++i )
      {
        ActorNode n;
        if ( ( n = things [ i ] ) != null )
        {
          // Breaks the list links between things so that none of them keeps another alive.
          n.leafNext = n.next = null;
          n.leafNode = null;
        }
      }
      things = null;
    }
    treeNodes = null;
    segments = null;
    cellEvents = null;
    mapCommands = null;
    mapStrings = null;
    texOffsets = null;
    shapeOffsets = null;
    textureTable = null;
    shapeTable = null;
    thingListHead = null;
  }
  /**
   * Starts a level. It loads the index tables first, because loadLevel queues through textureTable
   * and shapeTable. It then reads the name and the 13-byte header, leaving mapStream positioned at
   * the node count for loadLevel.
   */
  public static final void loadMap ( String fileName )
  {
    try
    {
      System.gc ( );
      memBeforeMap = DoomRPG.runtime.freeMemory ( );
      loadMappings ( );
      mapStream = selfClass.getResourceAsStream ( fileName );
      if ( mapStream != null )
      {
        // When a string pack exists, the name comes from its first string and the map stream has
        // no 16-byte name field. Otherwise the name is the zero-terminated text in the map's first
        // 16 bytes.
        mapPackStream = ResourceStrings.openResource ( fileName );
        mapName.setLength ( 0 );
        if ( mapPackStream != null )
        {
          mapName.append ( ResourceStrings.readStringAt ( mapPackStream, 0 ) );
          mapPackStream.close ( );
          // Reopened so the pack is read again from its start by loadMapStrings.
          mapPackStream = ResourceStrings.openResource ( fileName );
        }
        else
        {
          readFully ( mapStream, readBuffer, 16 );
          int i = 0;
          while ( i < 16 && readBuffer [ i ] != 0 ) mapName.append ( ( char ) readBuffer [ i++ ] );
        }
        readFully ( mapStream, readBuffer, 13 );
        // Colours are stored as R, G, B, with alpha forced opaque. Bytes 9..12 hold the signed
        // level number, gameMode as a little-endian short, and the theme.
        ceilColors [ 0 ] = ( ( readBuffer [ 2 ] ) & 0xFF ) | ( ( ( readBuffer [ 1 ] ) & 0xFF ) << 8 ) | ( ( ( readBuffer [ 0 ] ) & 0xFF ) << 16 ) | 0xFF000000;
        floorColors [ 0 ] = ( ( readBuffer [ 5 ] ) & 0xFF ) | ( ( ( readBuffer [ 4 ] ) & 0xFF ) << 8 ) | ( ( ( readBuffer [ 3 ] ) & 0xFF ) << 16 ) | 0xFF000000;
        loadingColor = ( ( readBuffer [ 8 ] ) & 0xFF ) | ( ( ( readBuffer [ 7 ] ) & 0xFF ) << 8 ) | ( ( ( readBuffer [ 6 ] ) & 0xFF ) << 16 ) | 0xFF000000;
        levelNumber = readBuffer [ 9 ];
        gameMode = readShort ( 10 );
        mapTheme = readBuffer [ 12 ];
        // Cleared because loadLevel only ORs bits into the grid.
        for ( int i = 0; i < blockFlags.length; ++i )
          blockFlags [ i ] = 0;
      }
      else throw new Exception ( "beginLoadMap: NULL InputStream" );
    }
    catch ( Throwable thrown )
    {
      throw Renderer.<RuntimeException>sneakyThrow ( thrown );
    }
  }
  /**
   * Queues textureTable[shapeId] once; the queue holds at most 64.
   */
  public static final void queueTexture ( int shapeId )
  {
    int i;
    for ( i = 0; i < textureQueueCount; ++i )
      if ( textureQueue [ i ] == textureTable [ shapeId ] ) return;
    textureQueue [ textureQueueCount++ ] = textureTable [ shapeId ];
  }
  /**
   * Queues shapeTable[shapeId] once; the queue holds 256. For the listed ids, the next one or two
   * shape numbers are queued without a repeat check. loadBitShapes converts a repeated id once.
   */
  public static final void queueShape ( int shapeId )
  {
    int i;
    for ( i = 0; i < shapeQueueCount; ++i )
      if ( shapeQueue [ i ] == shapeTable [ shapeId ] ) return;
    shapeQueue [ shapeQueueCount++ ] = shapeTable [ shapeId ];
    // Each listed id also brings its next shape numbers. For id 20, the shapes base, base + 1 and
    // base + 2 are queued; ids 41..43, 53 and 54 add only base + 1, as do ids 240..251.
    if ( ( shapeId >= 17 && shapeId <= 54 ) || shapeId == 193 || shapeId == 194 || shapeId == 197 || shapeId == 198 )
    {
      shapeQueue [ shapeQueueCount++ ] = shapeTable [ shapeId ] + 1;
      if ( shapeId != 41 && shapeId != 42 && shapeId != 43 && shapeId != 53 && shapeId != 54 ) shapeQueue [ shapeQueueCount++ ] = shapeTable [ shapeId ] + 2;
    }
    else if ( shapeId >= 240 && shapeId <= 251 )
      shapeQueue [ shapeQueueCount++ ] = shapeTable [ shapeId ] + 1;
  }
  /**
   * Reads the rest of the map in a fixed order: nodes, segments, things, cellEvents, mapCommands,
   * strings, then block flags. It then loads shapes and texels for everything queued.
   */
  public static final void loadLevel ( )
  {
    try
    {
      System.gc ( );
      // New queues on each call. The counts are reset just before the segments and the things are
      // read.
      textureQueue = new int [ 64 ];
      shapeQueue = new int [ 256 ];
      memBeforeNodes = DoomRPG.runtime.freeMemory ( );
      DoomCanvas.drawLoadingSpinner ( );
      readFully ( mapStream, readBuffer, 2 );
      // Each node record is 10 bytes: four scaled bounds, a flag byte, a scaled split coordinate,
      // and two 16-bit child words.
      short numSectors = readShort ( 0 );
      treeNodes = new SpriteSlot [ numSectors ];
      for ( short i = 0; i < numSectors; ++i )
      {
        readFully ( mapStream, readBuffer, 10 );
        SpriteSlot s = new SpriteSlot ( );
        treeNodes [ i ] = s;
        // In partition, bits 16..17 are flags (0x10000 splits on x, 0x20000 on y, neither means a
        // leaf) and the low bits hold the split coordinate times 8. children holds two 16-bit
        // values: the child node indices, or for a leaf the first segment and the segment count.
        s.minX = readScaledByte ( 0 );
        s.minY = readScaledByte ( 1 );
        s.maxX = readScaledByte ( 2 );
        s.maxY = readScaledByte ( 3 );
        s.partition = ( ( readBuffer [ 4 ] & 0xFF ) << 16 ) | ( readScaledByte ( 5 ) );
        s.children = readShort ( 6 ) | ( readShort ( 8 ) << 16 );
        s.thingHead = null;
      }
      memBeforeNodes -= DoomRPG.runtime.freeMemory ( );
      memBeforeSegments = DoomRPG.runtime.freeMemory ( );
      DoomCanvas.drawLoadingSpinner ( );
      readFully ( mapStream, readBuffer, 2 );
      short numSegments = readShort ( 0 );
      textureQueueCount = 0;
      segments = new Slot [ numSegments ];
      for ( short i = 0; i < numSegments; ++i )
      {
        readFully ( mapStream, readBuffer, 8 );
        Slot s = new Slot ( );
        segments [ i ] = s;
        s.first.x = readScaledByte ( 0 );
        s.first.y = readScaledByte ( 1 );
        s.second.x = readScaledByte ( 2 );
        s.second.y = readScaledByte ( 3 );
        s.texId = readShort ( 4 );
        s.segFlags = readShort ( 6 ) & 0xFFFF;
        // Bit 0x8000 picks which end starts the texture coordinate at 0. The other end gets the
        // segment's length along its longer axis, so (8,8)-(72,8) runs 0..64.
        if ( ( s.segFlags & 0x8000 ) == 0 )
        {
          s.first.tex = 0;
          s.second.tex = Math.max ( Math.abs ( s.second.x - s.first.x ), Math.abs ( s.second.y - s.first.y ) );
        }
        else
        {
          s.first.tex = Math.max ( Math.abs ( s.second.x - s.first.x ), Math.abs ( s.second.y - s.first.y ) );
          s.second.tex = 0;
        }
        // With 0x200 the segment moves 3 units along x, and with 0x100 along y. Bit 8 moves it
        // toward positive and bit 16 toward negative.
        if ( ( s.segFlags & 0x200 ) != 0 )
        {
          if ( ( s.segFlags & 8 ) != 0 ) { s.first.x = s.first.x + 3; s.second.x = s.second.x + 3; }
          else if ( ( s.segFlags & 16 ) != 0 ) { s.first.x = s.first.x - 3; s.second.x = s.second.x - 3; }
        }
        else if ( ( s.segFlags & 0x100 ) != 0 )
        {
          if ( ( s.segFlags & 8 ) != 0 ) { s.first.y = s.first.y + 3; s.second.y = s.second.y + 3; }
          else if ( ( s.segFlags & 16 ) != 0 ) { s.first.y = s.first.y - 3; s.second.y = s.second.y - 3; }
        }
        if ( s.texId == 7 )
        {
          // Cells are 64 units wide. A midpoint of (200, 72) gives cell 3 + (1 << 5) = 35.
          int x = s.first.x + ( ( s.second.x - s.first.x ) / 2 ) >> 6;
          int y = s.first.y + ( ( s.second.y - s.first.y ) / 2 ) >> 6;
          blockFlags [ x + ( y << 5 ) ] |= 4;
        }
        // Segment textures go in the texture queue; some ids bring a partner id with them.
        queueTexture ( s.texId );
        if ( s.texId == 34 )
          queueTexture ( 92 );
        else if ( s.texId == 33 )
          queueTexture ( 91 );
        else if ( s.texId == 9 )
          queueTexture ( 10 );
        else if ( s.texId == 10 )
          queueTexture ( 9 );
      }
      memBeforeSegments -= DoomRPG.runtime.freeMemory ( );
      int typeOrBits;
      short nProjectiles = 8, nEffects = 8;
      DoomCanvas.drawLoadingSpinner ( );
      readFully ( mapStream, readBuffer, 2 );
      short nThings = readShort ( 0 );
      // Room for the map's things plus 8 projectiles and 8 effects.
      int numThings = nThings + nProjectiles + nEffects;
      shapeQueueCount = 0;
      memBeforeThings = DoomRPG.runtime.freeMemory ( );
      things = new ActorNode [ numThings ];
      short idx;
      for ( idx = 0; idx < nThings; ++idx )
      {
        readFully ( mapStream, readBuffer, 5 );
        ActorNode t = new ActorNode ( );
        things [ idx ] = t;
        t.x = readScaledByte ( 0 );
        t.y = readScaledByte ( 1 );
        t.flags = readBuffer [ 2 ] & 0xFF;
        // The type and frame bits come from byte 2. The little-endian short in bytes 3..4 fills
        // bits 16..31.
        t.flags |= readShort ( 3 ) << 16;
        t.leafNode = null; t.ownerActor = null; t.next = null; t.leafNext = null;
        // When 0x800000 is set, the first direction bit found moves the thing by 1 unit.
        if ( ( t.flags & 8388608 ) != 0 )
        {
          if ( ( t.flags & 1048576 ) != 0 ) t.y = t.y + 1;
          else if ( ( t.flags & 524288 ) != 0 ) t.y = t.y - 1;
          else if ( ( t.flags & 2097152 ) != 0 ) t.x = t.x + 1;
          else if ( ( t.flags & 4194304 ) != 0 ) t.x = t.x - 1;
        }
        linkThing ( t );
        typeOrBits = t.flags & 511;
        // Even types 82..90 are drawn by drawThing as four copies using the previous id's shape.
        // The flag records that, and the previous id is the one queued.
        if ( ( typeOrBits >= 82 && typeOrBits <= 90 ) && ( typeOrBits & 1 ) == 0 )
        {
          t.flags |= 67108864;
          queueShape ( typeOrBits - 1 );
        }
        else
        {
          // Things with 0x40000 use textureTable, matching drawThing.
          if ( ( t.flags & 262144 ) != 0 )
            queueTexture ( typeOrBits );
          else queueShape ( typeOrBits );
        }
      }
      // thingCount covers the map things plus the projectiles, but not the effects that follow
      // them.
      for ( int i = 0; i < 8; ++i )
      {
        things [ idx++ ] = projectiles [ i ] = new ActorNode ( );
      }
      thingCount = idx;
      for ( int i = 0; i < 8; ++i )
      {
        things [ idx++ ] = effects [ i ] = new ActorNode ( );
      }
      memBeforeThings -= DoomRPG.runtime.freeMemory ( );
      // Queued for every level, whatever things the map contains.
      queueShape ( 193 );
      queueShape ( 194 );
      queueShape ( 197 );
      queueShape ( 198 );
      for ( int i = 81; i <= 92; ++i )
        queueShape ( i );
      queueShape ( 95 );
      queueShape ( 96 );
      queueShape ( 99 );
      queueShape ( 100 );
      queueShape ( 20 );
      queueShape ( 21 );
      queueShape ( 22 );
      queueShape ( 101 );
      queueShape ( 102 );
      queueShape ( 110 );
      for ( int i = 0; i <= 11; ++i )
        queueShape ( 240 + i );
      DoomCanvas.drawLoadingSpinner ( );
      readFully ( mapStream, readBuffer, 2 );
      numSegments = readShort ( 0 );
      cellEvents = new int [ numSegments ];
      for ( idx = 0; idx < numSegments; ++idx )
      {
        readFully ( mapStream, readBuffer, 4 );
        int a = readInt ( 0 );
        // The entry's cell gets bit 8 when any of bits 19..24 is set.
        if ( ( a & 0x01F80000 ) != 0 )
        {
          blockFlags [ a & 1023 ] |= 8;
        }
        cellEvents [ idx ] = a;
      }
      readFully ( mapStream, readBuffer, 2 );
      numSegments = readShort ( 0 );
      mapCommands = new int [ numSegments * 3 ];
      for ( idx = 0; idx < numSegments; ++idx )
      {
        readFully ( mapStream, readBuffer, 9 );
        // Kept as a signed byte, so type values of 128 and above read as negative.
        mapCommands [ idx * 3 + 0 ] = readBuffer [ 0 ];
        mapCommands [ idx * 3 + 1 ] = readInt ( 1 );
        mapCommands [ idx * 3 + 2 ] = readInt ( 5 );
        // A type 34 entry names a shape in bits 13 and up of its first value.
        if ( mapCommands [ idx * 3 + 0 ] == 34 ) queueShape ( mapCommands [ idx * 3 + 1 ] >> 13 );
      }
      memBeforeSprites -= DoomRPG.runtime.freeMemory ( );
      DoomCanvas.drawLoadingSpinner ( );
      memBeforeStrings = DoomRPG.runtime.freeMemory ( );
      // 256 packed bytes give 1024 two-bit flags, which is the whole grid, so the loop below runs
      // once.
      numSegments = 256;
      // Read after the commands, from the pack when there is one and otherwise from the map stream
      // at this point, before the flag bytes.
      loadMapStrings ( );
      memBeforeStrings -= DoomRPG.runtime.freeMemory ( );
      DoomCanvas.drawLoadingSpinner ( );
      int i = 0;
      // four 2-bit block flags packed per byte
      for ( int a = 0; a < 256; a += 256 )
      {
        int n = a + 256 > numSegments ? numSegments - a : 256;
        readFully ( mapStream, readBuffer, n );
        for ( idx = 0; idx < n; ++idx )
        {
          typeOrBits = readBuffer [ idx ] & 0xFF;
          // Flags fill the grid in order, four cells per byte starting from the lowest bit pair.
          blockFlags [ i++ ] |= ( byte ) ( typeOrBits & 3 );
          blockFlags [ i++ ] |= ( byte ) ( ( typeOrBits >> 2 ) & 3 );
          blockFlags [ i++ ] |= ( byte ) ( ( typeOrBits >> 4 ) & 3 );
          blockFlags [ i++ ] |= ( byte ) ( ( typeOrBits >> 6 ) & 3 );
        }
      }
      mapStream.close ( );
      mapStream = null;
      if ( mapPackStream != null )
      {
        mapPackStream.close ( );
        mapPackStream = null;
      }
      System.gc ( );
      DoomCanvas.drawLoadingSpinner ( );
      // Shapes come before texels because loadTextures sizes shape texels from shapeData.
      loadBitShapes ( );
      DoomCanvas.drawLoadingSpinner ( );
      loadTextures ( );
      // Copies element 0 across the row so clearFrame can copy whole rows.
      for ( int k = 1; k < screenWidth; ++k )
      {
        ceilColors [ k ] = ceilColors [ 0 ];
        floorColors [ k ] = floorColors [ 0 ];
      }
      memBeforeMap -= DoomRPG.runtime.freeMemory ( );
    }
    catch ( Throwable thrown )
    {
      throw Renderer.<RuntimeException>sneakyThrow ( thrown );
    }
  }
  private static int loadMapStrings ( ) throws IOException
  {
    mapStrings = ResourceStrings.readStringBufferArray ( mapPackStream != null ? mapPackStream : mapStream );
    return mapStrings.length;
  }
  /**
   * Draws count pixels down one screen column from destIndex. texPos and step are texel positions
   * with 12 fractional bits, so step 0x800 advances one texel every two pixels. Callers clip
   * vertically; nothing here checks bounds.
   */
  public static final void drawSpan ( int destIndex, int texPos, int step, int count )
  {
    if ( renderDisabled ) return;
    int [ ] dp = pixels;
    int t, n;
    byte [ ] tex = texels;
    int [ ] span = spanBuffer;
    int w = screenWidth;
    t = texPos;
    n = count;
    // unrolled: eight pixels per pass down the column
    while ( n >= 8 )
    {
      dp [ destIndex ] = span [ tex [ t >> 12 ] ];
      t += step;
      destIndex += w;
      dp [ destIndex ] = span [ tex [ t >> 12 ] ];
      t += step;
      destIndex += w;
      dp [ destIndex ] = span [ tex [ t >> 12 ] ];
      t += step;
      destIndex += w;
      dp [ destIndex ] = span [ tex [ t >> 12 ] ];
      t += step;
      destIndex += w;
      dp [ destIndex ] = span [ tex [ t >> 12 ] ];
      t += step;
      destIndex += w;
      dp [ destIndex ] = span [ tex [ t >> 12 ] ];
      t += step;
      destIndex += w;
      dp [ destIndex ] = span [ tex [ t >> 12 ] ];
      t += step;
      destIndex += w;
      dp [ destIndex ] = span [ tex [ t >> 12 ] ];
      t += step;
      destIndex += w;
      n -= 8;
    }
    while ( --n >= 0 )
    {
      dp [ destIndex ] = span [ tex [ t >> 12 ] ];
      t += step;
      destIndex += w;
    }
  }
  public static final void clearFrame ( )
  {
    // The top half is filled from floorColors and the lower half from ceilColors. When the height
    // is odd, the last row is not written.
    int halfH = screenHeight >> 1;
    int y = 0;
    while ( y < halfH )
    {
      System.arraycopy ( floorColors, 0, pixels, y * screenWidth, screenWidth );
      ++y;
    }
    while ( y < ( halfH << 1 ) )
    {
      System.arraycopy ( ceilColors, 0, pixels, y * screenWidth, screenWidth );
      ++y;
    }
  }
  /**
   * Draws a projected wall column by column. Each segment end's x is a 16.16 screen column, y its
   * scale, and tex its texture coordinate times that scale. Interpolating both linearly across the
   * screen and dividing per column gives perspective-correct texturing.
   */
  public static final void drawWallSegment ( Slot s )
  {
    int xDiff;
    int xStart, xEnd, textureBase, i, n, dZ, dY, texX, texY;
    // A segment that covers no columns, or runs right to left, draws nothing.
    if ( ( xDiff = s.second.x - s.first.x ) <= 0 ) return;
    ++wallCount;
    // About 2^32 / xDiff. Multiplying by it and shifting right by 16 turns an end-to-end
    // difference into a per-column 16.16 step.
    int invDx = ( ( Integer.MAX_VALUE / xDiff ) << 1 );
    dY = ( int ) ( ( long ) ( s.second.y - s.first.y ) * invDx >> 16 );
    dZ = ( int ) ( ( long ) ( s.second.tex - s.first.tex ) * invDx >> 16 );
    // Rounds both ends up to whole columns, so a column is drawn when its left edge lies inside
    // the segment.
    xStart = s.first.x + ( 65536 - 1 ) >> 16;
    xEnd = s.second.x + ( 65536 - 1 ) >> 16;
    // The gap from the segment start to the first column edge, used to pre-step the interpolants
    // to that edge.
    i = ( xStart << 16 ) - s.first.x;
    texX = s.first.tex + ( int ) ( ( long ) i * dZ >> 16 );
    texY = s.first.y + ( int ) ( ( long ) i * dY >> 16 );
    textureBase = texOffsets [ s.texId * 2 ];
    i = texOffsets [ s.texId * 2 + 1 ];
    System.arraycopy ( palette, i, spanBuffer, 0, 16 );
    if ( redTint )
    {
      // redTint raises red by 64, up to 255, and halves green and blue. Masking with 0xFEFE first
      // stops each low bit from falling into the next channel: 0xFF806040 becomes 0xFFC03020.
      for ( i = 0; i < 16; ++i )
      {
        n = ( spanBuffer [ i ] & 0xFF0000 ) >> 16;
        n += 64;
        if ( n >= 255 ) n = 255;
        spanBuffer [ i ] = ( n << 16 ) | ( ( ( spanBuffer [ i ] & 0x00FEFE ) >> 1 ) ) | 0xFF000000;
      }
    }
    for ( ; xStart < xEnd; ++xStart )
    {
      // 2^32 / scale is proportional to depth. It is compared with depthBuffer so farther columns
      // are skipped.
      n = ( ( 1 << 30 ) / texY ) << 2;
      // Undoes the scale multiply to recover the texture column, which wraps every 64.
      int u = ( int ) ( ( long ) texX * n >> 32 ) & ( 64 - 1 );
      texY += dY;
      texX += dZ;
      if ( n > depthBuffer [ xStart ] ) continue;
      depthBuffer [ xStart ] = n;
      // This becomes the texel step per pixel: 2^29 / scale. At scale 2^17 the wall is 64 pixels
      // tall and the step is 4096, one texel per pixel.
      n >>= 3;
      int yS = 64 * texY >> 17;
      // The wall top sits (32 - eyeHeight) units above the horizon. At scale 2^17 with eyeHeight 4
      // that is horizonY - 28.
      int yO = horizonY - ( ( ( 32 - eyeHeight ) * texY ) >> 17 );
      // Textures are stored column by column, so column u starts 64 texels after the texture base.
      i = textureBase + u * 64 << 12;
      if ( yO < 0 )
      {
        // When the wall starts above the screen, the texture start moves down by the rows cut off.
        i -= n * yO;
        yS += yO;
        yO = 0;
      }
      if ( yO + yS > screenHeight ) yS = screenHeight - yO;
      drawSpan ( xStart + yO * screenWidth, i, n, yS );
    }
  }
  /**
   * Draws a projected shape the same way as drawWallSegment, but runs are read from shapeData. It
   * only tests depthBuffer and never writes it, so sprites do not hide anything drawn after them.
   */
  public static final void drawSpriteSegment ( Slot s )
  {
    int xDiff;
    int xStart, xEnd, n, dZ, dY, texX, texY;
    if ( ( xDiff = s.second.x - s.first.x ) <= 0 ) return;
    ++spriteCount;
    int invDx = ( ( Integer.MAX_VALUE / xDiff ) << 1 );
    dY = ( int ) ( ( long ) ( s.second.y - s.first.y ) * invDx >> 16 );
    dZ = ( int ) ( ( long ) ( s.second.tex - s.first.tex ) * invDx >> 16 );
    xStart = s.first.x + ( 65536 - 1 ) >> 16;
    xEnd = s.second.x + ( 65536 - 1 ) >> 16;
    int i;
    i = ( xStart << 16 ) - s.first.x;
    texX = s.first.tex + ( int ) ( ( long ) i * dZ >> 16 );
    texY = s.first.y + ( int ) ( ( long ) i * dY >> 16 );
    short shapeId = s.texId;
    int ptr = shapeOffsets [ shapeId * 2 ];
    System.arraycopy ( palette, shapeOffsets [ shapeId * 2 + 1 ], spanBuffer, 0, 16 );
    if ( redTint )
    {
      for ( i = 0; i < 16; ++i )
      {
        n = ( spanBuffer [ i ] & 0xFF0000 ) >> 16;
        n += 64;
        if ( n >= 255 ) n = 255;
        spanBuffer [ i ] = ( n << 16 ) | ( ( ( spanBuffer [ i ] & 0x00FEFE ) >> 1 ) ) | 0xFF000000;
      }
    }
    int columns = ptr + 4;
    int texBase = ( ( shapeData [ ptr ] ) & 0xFFFF ) | ( ( shapeData [ ptr + 1 ] << 16 ) );
    for ( ; xStart < xEnd; ++xStart )
    {
      n = ( ( 1 << 30 ) / texY ) << 2;
      // Not wrapped: the value is the shape column measured from its first column, and it indexes
      // the column offset table.
      int u = ( int ) ( ( long ) texX * n >> 32 );
      texY += dY;
      texX += dZ;
      if ( n > depthBuffer [ xStart ] ) continue;
      int step = n >> 3;
      int colS = ptr + shapeData [ columns + u ] + 2;
      short val;
      int top;
      while ( ( top = ( val = shapeData [ colS ] ) & 0xFF ) != 127 )
      {
        // Run rows are stored 31 higher than the offset used for placement, so row byte 31 starts
        // at horizonY + eyeHeight * scale.
        top -= 31;
        int len = val >> 8;
        int texelPos = texBase + shapeData [ colS + 1 ];
        colS += 2;
        int h = len * texY >> 17;
        int y = horizonY + ( ( top + eyeHeight ) * texY >> 17 );
        int ty = texelPos << 12;
        if ( y < 0 )
        {
          ty -= step * y;
          h += y;
          y = 0;
        }
        if ( y + h > screenHeight ) h = screenHeight - y;
        drawSpan ( xStart + y * screenWidth, ty, step, h );
      }
    }
  }
  /**
   * Moves a map point into view space. x becomes depth and y becomes the side offset, both 16.16
   * because the table values are.
   */
  public static final void transformVertex ( Vertex v )
  {
    int vx = v.x * aheadX + v.y * aheadY + aheadBase;
    int vy = v.x * sideX + v.y * sideY + sideBase;
    v.x = vx;
    v.y = vy;
  }
  // perspective projection: x becomes the screen column, y the scale
  public static final void projectVertex ( Vertex v )
  {
    long oldY = v.y;
    // Scale is screenWidth * 2^32 / depth. With screenWidth 128 and a depth of 64 units (2^22),
    // the scale is 2^17, at which a wall is 64 pixels tall.
    v.y = ( int ) ( screenWidth * 4294967296L / v.x );
    // The side offset times scale. In the case above, 32 units to the side land 32 pixels from the
    // centre.
    v.x = ( int ) ( oldY * v.y >> 17 );
    v.x += focalOffset;
    // Pre-multiplied by scale so the draw loops can interpolate it linearly across the screen.
    v.tex *= v.y;
  }
  public static final void clipVertex ( Vertex v, Slot s, int d0, int d1 )
  {
    // t is the 16.16 fraction from first to second where the signed distance crosses zero.
    // Blending both ends with rounding puts v exactly on the plane.
    long t = ( ( long ) -d0 << 16 ) / ( d1 - d0 );
    long inv = 65536L - t;
    v.x = ( int ) ( s.first.x * inv + s.second.x * t + 32768L >> 16 );
    v.y = ( int ) ( s.first.y * inv + s.second.y * t + 32768L >> 16 );
    v.tex = ( int ) ( s.first.tex * inv + s.second.tex * t + 32768L >> 16 );
  }
  // clips against the two side planes of the view and the near plane
  public static final boolean clipSegment ( Slot s )
  {
    // x + y >= 0 keeps one side of a 90-degree view, x - y >= 0 the other, and x >= 4 units, which
    // is 262144 in 16.16, is the near plane.
    int d0 = s.first.x + s.first.y;
    int d1 = s.second.x + s.second.y;
    if ( d0 < 0 )
    {
      // Both ends outside the same plane means nothing is visible. Returning false stops
      // projection, which would otherwise divide by depths at or behind the eye.
      if ( d1 < 0 ) return false;
      clipVertex ( s.first, s, d0, d1 );
    }
    else if ( d1 < 0 ) clipVertex ( s.second, s, -d0, -d1 );
    d0 = s.first.x - s.first.y;
    if ( ( d1 = s.second.x - s.second.y ) < 0 )
    {
      if ( d0 < 0 ) return false;
      clipVertex ( s.second, s, d0, d1 );
    }
    else if ( d0 < 0 ) clipVertex ( s.first, s, -d0, -d1 );
    d0 = s.first.x - 262144;
    if ( ( d1 = s.second.x - 262144 ) < 0 )
    {
      if ( d0 < 0 ) return false;
      clipVertex ( s.second, s, d0, d1 );
    }
    else if ( d0 < 0 ) clipVertex ( s.first, s, -d0, -d1 );
    return true;
  }
  public static final void projectSegment ( Slot s )
  {
    if ( !clipSegment ( s ) ) return;
    projectVertex ( s.first );
    projectVertex ( s.second );
    // Segment flag 2 means a shape drawn from run lists rather than a full texture.
    if ( ( s.segFlags & 2 ) != 0 )
    {
      drawSpriteSegment ( s );
      return;
    }
    // Sets 0x80 on the map segment in currentSegment when neither 0x80 nor 0x20 is set, but only
    // for segments that survive clipping.
    if ( ( segments [ currentSegment ].segFlags & 0xA0 ) == 0 ) segments [ currentSegment ].segFlags |= 0x80;
    drawWallSegment ( s );
  }
  public static final void drawSegment ( Slot s )
  {
    // back-facing segments are skipped unless two-sided, then flipped
    if ( ( s.first.x - cameraX ) * ( s.second.y - s.first.y ) + ( s.first.y - cameraY ) * -( s.second.x - s.first.x ) <= 0 )
    {
      // Two-sided segments (flag 1) swap their ends so they face the camera. Their texture
      // coordinates swap with them.
      if ( ( s.segFlags & 1 ) == 0 ) return;
      Vertex tmp = s.first;
      s.first = s.second;
      s.second = tmp;
    }
    transformVertex ( s.first );
    transformVertex ( s.second );
    projectSegment ( s );
  }
  /**
   * Builds scratchSegment for one thing and draws it. Without facing bits in 0x780000 it is a
   * billboard across the view, built directly in view space. With them, it is a map-space panel
   * along x or y that goes through back-face testing and the transform.
   */
  public static final void drawThingSprite ( int x, int y, int shape, int flags )
  {
    Vertex v1 = scratchSegment.first;
    if ( ( flags & 0x780000 ) == 0 )
    {
      v1.x = x;
      v1.y = y;
      transformVertex ( v1 );
      // Pushes the billboard 16 units farther away. It is dropped when its centre is nearer than
      // the 4-unit near plane.
      if ( ( flags & 0x780000 ) == 0 ) v1.x -= 1048576;
      if ( v1.x < 262144 ) return;
    }
    Vertex v2 = scratchSegment.second;
    v1.tex = 0;
    int left, right;
    // Texture things (0x40000) span 64 units and draw as walls. Shapes take their width from the
    // column range, centred on 32.
    if ( ( flags & 0x40000 ) != 0 )
    {
      left = -32;
      right = 32;
      scratchSegment.segFlags = 0;
      v2.tex = 64;
    }
    else
    {
      int ptr = shapeOffsets [ shape * 2 ];
      // A shape's width comes from its column range centred on 32. Columns 20..44 give left -12
      // and right 12, and a texture span of 24.
      left = shapeData [ ptr + 2 ] - 32;
      right = shapeData [ ptr + 3 ] - 32;
      scratchSegment.segFlags = 2;
      v2.tex = right - left;
    }
    scratchSegment.texId = ( short ) shape;
    // Two-sided panels are drawn from either side.
    if ( ( flags & 0x8000000 ) != 0 ) scratchSegment.segFlags |= 1;
    if ( ( flags & 0x780000 ) == 0 )
    {
      // Both ends share the billboard's depth and are spread sideways in view space. drawSegment
      // is skipped because these points are already transformed.
      v2.x = v1.x;
      v2.y = v1.y + ( right << 16 );
      v1.y += left << 16;
      projectSegment ( scratchSegment );
      return;
    }
    if ( ( flags & 0x80000 ) != 0 )
    {
      // Flag 0x2000000 swaps left and right, which mirrors the panel.
      if ( ( flags & 0x2000000 ) != 0 )
      {
        v1.x = x - left;
        v2.x = x - right;
      }
      else
      {
        v1.x = x + left;
        v2.x = x + right;
      }
      v1.y = y;
      v2.y = y;
    }
    else if ( ( flags & 0x100000 ) != 0 )
    {
      if ( ( flags & 0x2000000 ) != 0 )
      {
        v1.x = x + left;
        v2.x = x + right;
      }
      else
      {
        v1.x = x - left;
        v2.x = x - right;
      }
      v1.y = y;
      v2.y = y;
    }
    else if ( ( flags & 0x400000 ) != 0 )
    {
      if ( ( flags & 0x2000000 ) != 0 )
      {
        v1.y = y - left;
        v2.y = y - right;
      }
      else
      {
        v1.y = y + left;
        v2.y = y + right;
      }
      v1.x = x;
      v2.x = x;
    }
    else if ( ( flags & 0x200000 ) != 0 )
    {
      if ( ( flags & 0x2000000 ) != 0 )
      {
        v1.y = y + left;
        v2.y = y + right;
      }
      else
      {
        v1.y = y - left;
        v2.y = y - right;
      }
      v1.x = x;
      v2.x = x;
    }
    drawSegment ( scratchSegment );
  }
  // true when the node's bounding box cannot be seen in any still open column
  public static final boolean isNodeHidden ( SpriteSlot node )
  {
    // Returns false when culling is switched off.
    if ( noClipping ) return false;
    // A camera within 5 units of the box always counts as visible.
    if ( cameraX >= node.minX - 5 && cameraX <= node.maxX + 5 && cameraY >= node.minY - 5 && cameraY <= node.maxY + 5 ) return false;
    Slot seg = scratchSegment;
    // Picks, from the camera's position relative to the box, the edge or diagonal whose ends bound
    // the box as seen from the camera.
    if ( cameraX < node.minX )
    {
      if ( cameraY < node.minY )
      {
        seg.first.x = node.maxX;
        seg.first.y = node.minY;
        seg.second.x = node.minX;
        seg.second.y = node.maxY;
      }
      else if ( cameraY < node.maxY )
      {
        seg.first.x = node.minX;
        seg.first.y = node.minY;
        seg.second.x = node.minX;
        seg.second.y = node.maxY;
      }
      else
      {
        seg.first.x = node.minX;
        seg.first.y = node.minY;
        seg.second.x = node.maxX;
        seg.second.y = node.maxY;
      }
    }
    else if ( cameraX < node.maxX )
    {
      if ( cameraY < node.minY )
      {
        seg.first.x = node.maxX;
        seg.first.y = node.minY;
        seg.second.x = node.minX;
        seg.second.y = node.minY;
      }
      else
      {
        if ( cameraY < node.maxY ) return false;
        seg.first.x = node.minX;
        seg.first.y = node.maxY;
        seg.second.x = node.maxX;
        seg.second.y = node.maxY;
      }
    }
    else if ( cameraY < node.minY )
    {
      seg.first.x = node.maxX;
      seg.first.y = node.maxY;
      seg.second.x = node.minX;
      seg.second.y = node.minY;
    }
    else if ( cameraY < node.maxY )
    {
      seg.first.x = node.maxX;
      seg.first.y = node.maxY;
      seg.second.x = node.maxX;
      seg.second.y = node.minY;
    }
    else
    {
      seg.first.x = node.minX;
      seg.first.y = node.maxY;
      seg.second.x = node.maxX;
      seg.second.y = node.minY;
    }
    transformVertex ( seg.first );
    transformVertex ( seg.second );
    // Outside the view entirely means hidden.
    if ( !clipSegment ( seg ) ) return true;
    projectVertex ( seg.first );
    projectVertex ( seg.second );
    // Any column across the projected span that no wall has covered yet means something in the box
    // may still show. This only works because renderNode visits nearer nodes first.
    for ( int col = seg.first.x + 65535 >> 16; col < seg.second.x + 65535 >> 16; ++col )
      if ( depthBuffer [ col ] == Integer.MAX_VALUE ) return false;
    return true;
  }
  public static final void renderNode ( int index )
  {
    SpriteSlot node;
    if ( isNodeHidden ( node = treeNodes [ index ] ) ) return;
    ++nodeVisits;
    if ( ( node.partition & 0x30000 ) == 0 )
    {
      // In a leaf, the low half of children is the first segment index and the high half is the
      // segment count.
      int count = node.children >> 16 & 0xFFFF;
      segmentCount += count;
      if ( !hideSegments )
      {
        for ( int i = 0; i < count; ++i )
        {
          currentSegment = ( node.children & 0xFFFF ) + i;
          Slot seg = segments [ currentSegment ];
          // Copied so that the transform and clipping only change the scratch copy.
          scratchSegment.first.x = seg.first.x;
          scratchSegment.first.y = seg.first.y;
          scratchSegment.first.tex = seg.first.tex;
          scratchSegment.second.x = seg.second.x;
          scratchSegment.second.y = seg.second.y;
          scratchSegment.second.tex = seg.second.tex;
          // Segment texture ids go through textureTable.
          scratchSegment.texId = textureTable [ seg.texId ];
          scratchSegment.segFlags = seg.segFlags;
          drawSegment ( scratchSegment );
        }
      }
      if ( !hideThings )
      {
        // insert the leaf's things into the depth-sorted draw list
        for ( ActorNode t = node.thingHead; t != null; t = t.leafNext )
        {
          int depth;
          // Things flagged 0x800000 sort as farthest and are drawn first. The others get small
          // nudges that break ties: +1 draws earlier, while -1 and -2 draw later.
          if ( ( t.flags & 0x800000 ) != 0 )
            depth = Integer.MAX_VALUE;
          else
          {
            depth = t.x * aheadX + t.y * aheadY + aheadBase;
            if ( ( t.flags & 0x1000000 ) != 0 )
              ++depth;
            else if ( t.ownerActor != null && t.ownerActor.type.kind == 1 )
              --depth;
            else if ( ( t.flags & 0x1FF ) >= 193 && ( t.flags & 0x1FF ) <= 198 )
              depth -= 2;
          }
          t.depth = depth;
          // Sets 0x10000000 on every thing in a visited leaf. Nothing here clears it.
          if ( ( t.flags & 0x10000000 ) == 0 ) t.flags |= 0x10000000;
          if ( thingListHead == null )
          {
            t.next = null;
            thingListHead = t;
          }
          else if ( depth >= thingListHead.depth )
          {
            t.next = thingListHead;
            thingListHead = t;
          }
          else
          {
            ActorNode p;
            for ( p = thingListHead; p.next != null && depth < p.next.depth; p = p.next ) { }
            t.next = p.next;
            p.next = t;
          }
        }
      }
      return;
    }
    int split = node.partition & 0xFFFF;
    // The low half of children is the child above split. Visiting the camera's side first keeps the
    // front-to-back order that isNodeHidden needs; linkThing uses the same rule.
    if ( ( node.partition & 0x20000 ) != 0 && cameraY > split || ( node.partition & 0x10000 ) != 0 && cameraX > split )
    {
      renderNode ( node.children & 0xFFFF );
      renderNode ( node.children >> 16 & 0xFFFF );
      return;
    }
    renderNode ( node.children >> 16 & 0xFFFF );
    renderNode ( node.children & 0xFFFF );
  }
  /**
   * Draws one thing. It picks the texture or shape number from the thing's type plus frame bits
   * 9..12, so frame 3 adds 3 to the table entry. Things with 0x10000 set are not drawn.
   */
  public static final void drawThing ( ActorNode t )
  {
    if ( ( t.flags & 0x10000 ) != 0 ) return;
    // A thing with an owner that has a move, flag 0x80000 clear on the owner and 0x1000000 clear
    // on the thing is passed to Combat.wakeOnSight, unless stealth or frozen AI is active.
    if ( t.ownerActor != null && t.ownerActor.move != null && ( t.ownerActor.flags & 0x80000 ) == 0 && ( t.flags & 0x1000000 ) == 0 && !Player2.stealthMode && !Combat.aiFrozen )
      Combat.wakeOnSight ( t.ownerActor );
    int type = t.flags & 0x1FF;
    if ( Player2.tintTimer != 0 )
    {
      // While the tint timer runs, a thing is drawn untinted only when it is not a texture thing,
      // its type is at least 17, and its type lies outside 65..144, 161..162 and 209..220.
      if ( ( t.flags & 0x40000 ) == 0 && type >= 17 && ( type < 65 || type >= 145 ) && ( type < 161 || type > 162 )
          && ( type < 209 || type > 220 ) )
        redTint = false;
      else redTint = true;
    }
    else redTint = false;
    if ( ( t.flags & 0x40000 ) != 0 )
    {
      drawThingSprite ( t.x, t.y, textureTable [ type ] + ( ( t.flags & 0x1E00 ) >> 9 ), t.flags );
      return;
    }
    if ( ( t.flags & 0x4000000 ) != 0 )
    {
      // Draws four copies, 16 units from the centre along each axis, using the shape loadLevel
      // queued for the previous type.
      short shape = shapeTable [ type - 1 ];
      drawThingSprite ( t.x + 16, t.y, shape, t.flags );
      drawThingSprite ( t.x - 16, t.y, shape, t.flags );
      drawThingSprite ( t.x, t.y + 16, shape, t.flags );
      drawThingSprite ( t.x, t.y - 16, shape, t.flags );
      return;
    }
    drawThingSprite ( t.x, t.y, shapeTable [ type ] + ( ( t.flags & 0x1E00 ) >> 9 ), t.flags );
  }
  /**
   * Walls are drawn during the tree walk and fill depthBuffer. The gathered things are drawn
   * afterwards, far to near, so each is tested against every wall.
   */
  public static final void renderBsp ( )
  {
    nodeVisits = 0;
    segmentCount = 0;
    wallCount = 0;
    thingVisits = 0;
    spriteCount = 0;
    redTint = Player2.tintTimer != 0;
    thingListHead = null;
    renderNode ( 0 );
    for ( ActorNode t = thingListHead; t != null; t = t.next )
    {
      ++thingVisits;
      drawThing ( t );
    }
  }
  /**
   * Draws every segment and every thing in array order, with no node culling and no depth sorting
   * of things.
   */
  public static final void renderAllSegments ( )
  {
    nodeVisits = 0;
    segmentCount = 0;
    wallCount = 0;
    thingVisits = 0;
    spriteCount = 0;
    if ( !hideSegments )
    {
      for ( int i = 0; i < segments.length; ++i )
      {
        Slot seg = segments [ i ];
        ++segmentCount;
        scratchSegment.first.x = seg.first.x;
        scratchSegment.first.y = seg.first.y;
        scratchSegment.first.tex = seg.first.tex;
        scratchSegment.second.x = seg.second.x;
        scratchSegment.second.y = seg.second.y;
        scratchSegment.second.tex = seg.second.tex;
        scratchSegment.texId = textureTable [ seg.texId ];
        scratchSegment.segFlags = seg.segFlags;
        currentSegment = i;
        drawSegment ( scratchSegment );
      }
    }
    if ( !hideThings )
    {
      for ( int i = 0; i < things.length; ++i )
      {
        ActorNode t = things [ i ];
        ++thingVisits;
        currentSegment = i;
        drawThing ( t );
      }
    }
  }
  /**
   * Must run before each frame, since both the wall test and isNodeHidden treat Integer.MAX_VALUE
   * as an open column.
   */
  public static final void clearDepthBuffer ( )
  {
    int w = screenWidth;
    while ( --w >= 0 )
      depthBuffer [ w ] = Integer.MAX_VALUE;
  }
  /**
   * Cosine is the sine a quarter turn, 64 steps, later. The camera sits 16 units behind the given
   * point. Rows (aheadX, aheadY) and (sideX, sideY), with aheadBase and sideBase, take map points
   * into view space.
   */
  public static final void renderView ( int x, int y, int angle )
  {
    int sin = sinTable [ angle & 0xFF ];
    int cos = sinTable [ angle + 64 & 0xFF ];
    int camX = x - ( 16 * cos >> 16 );
    int camY = y + ( 16 * sin >> 16 );
    cameraX = camX;
    cameraY = camY;
    aheadX = cos;
    aheadY = -sin;
    // The base terms make the camera point itself map to depth 0 and side 0.
    aheadBase = -( camX * aheadX + camY * aheadY );
    sideX = sin;
    sideY = cos;
    sideBase = -( camX * sideX + camY * sideY );
    clearDepthBuffer ( );
    // The time stamps bracket frame clearing and all drawing.
    frameStartMs = System.currentTimeMillis ( );
    clearFrame ( );
    System.currentTimeMillis ( );
    // useSimpleRender selects the unculled path.
    if ( !useSimpleRender )
      renderBsp ( );
    else renderAllSegments ( );
    frameEndMs = System.currentTimeMillis ( );
  }
  // unlinks the thing from its current leaf and links it into the leaf containing it
  public static final void linkThing ( ActorNode t )
  {
    // leafNode is the current leaf, or null for a new thing. Each leaf keeps a singly linked list
    // through leafNext headed by thingHead, so removal searches for the predecessor.
    if ( t.leafNode != null )
    {
      if ( t.leafNode.thingHead == t )
        t.leafNode.thingHead = t.leafNext;
      else
      {
        ActorNode p;
        for ( p = t.leafNode.thingHead; p != null && p.leafNext != t; p = p.leafNext ) { }
        if ( p != null ) p.leafNext = t.leafNext;
      }
    }
    SpriteSlot node = treeNodes [ 0 ];
    // Descends until the partition has neither axis flag. A coordinate greater than the split goes
    // to the low-half child, the same rule renderNode uses.
    while ( ( node.partition & 0x30000 ) != 0 )
    {
      int split = node.partition & 0xFFFF;
      if ( ( node.partition & 0x10000 ) != 0 )
      {
        if ( t.x > split )
        {
          node = treeNodes [ node.children & 0xFFFF ];
          continue;
        }
        node = treeNodes [ node.children >> 16 & 0xFFFF ];
        continue;
      }
      if ( t.y > split )
      {
        node = treeNodes [ node.children & 0xFFFF ];
        continue;
      }
      node = treeNodes [ node.children >> 16 & 0xFFFF ];
    }
    t.leafNode = node;
    // Pushed onto the front of the leaf's list.
    t.leafNext = node.thingHead;
    node.thingHead = t;
  }
  /**
   * Draws a shape directly in screen space at a size set only by screenWidth. With 128, r is 256
   * and dy is 256, one pixel per texel. With 176, r is 186 and dy is 352, a factor of 1.375.
   */
  public static final void drawSprite ( int shapeId, int animFrame, int screenX, int screenY )
  {
    int r = 32768 / screenWidth;
    int dy = 65536 / r;
    int colFrac = 0;
    // Column advance per screen pixel in 8.8. The vertical step r << 4 converts the same ratio to
    // drawSpan's 12 fractional bits.
    int dx = r;
    int shape = shapeTable [ shapeId ] + animFrame;
    int ptr = shapeOffsets [ shape * 2 ];
    System.arraycopy ( palette, shapeOffsets [ shape * 2 + 1 ], spanBuffer, 0, 16 );
    int texBase = ( ( shapeData [ ptr ] ) & 0xFFFF ) | ( ( shapeData [ ptr + 1 ] << 16 ) );
    short firstCol = shapeData [ ptr + 2 ], lastCol = shapeData [ ptr + 3 ], val;
    int endX, columns;
    columns = ptr + 4;
    int destX = screenX + ( ( firstCol * dy ) >> 8 );
    endX = ( screenX + ( ( lastCol * dy ) >> 8 ) );
    int numCols = endX - destX;
    if ( destX < 0 )
    {
      // When the shape starts left of the screen, its first drawn column is skipped ahead by the
      // pixels cut off.
      colFrac = 0 - dx * destX;
      destX = 0;
    }
    if ( endX >= screenWidth ) endX = screenWidth;
    while ( destX < endX )
    {
      int col = colFrac >> 8;
      if ( col >= numCols ) return;
      colFrac += dx;
      int colS = ptr + shapeData [ columns + col ] + 2;
      int top;
      while ( ( top = ( val = shapeData [ colS ] ) & 0xFF ) != 127 )
      {
        int len = val >> 8,
            texelPos = texBase + shapeData [ colS + 1 ];
        colS = colS + 2;
        int h = len * dy >> 8;
        int y = screenY + ( top * dy >> 8 );
        int texPos = texelPos << 12;
        if ( y < 0 )
        {
          texPos -= ( r << 4 ) * y;
          h += y;
          y = 0;
        }
        if ( y + h > screenHeight ) h = screenHeight - y;
        drawSpan ( destX + y * screenWidth, texPos, r << 4, h );
      }
      ++destX;
    }
  }
  /**
   * Keeps reading until count bytes fill buffer from index 0, since one read may return fewer
   * bytes than asked.
   */
  public static final void readFully ( InputStream stream, byte [ ] buffer, int count )
      throws IOException
  {
    for ( int read, rem = count; rem > 0; rem -= read )
      read = stream.read ( buffer, count - rem, rem );
  }
  /**
   * T is inferred as RuntimeException at each call site, so checked errors pass through without
   * being declared. Callers write throw before the call so the compiler treats it as never
   * returning.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow ( Throwable thrown ) throws T
  {
    throw ( T ) thrown;
  }
}
