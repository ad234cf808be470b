/*
 * Loads sprite, animation and track-map tables from two packed binary resources into fixed-size
 * static arrays, then draws and hit-tests from them. loadSpriteData fills the frame, tile-group,
 * animation and sprite-size tables, and loadMapData fills object records and per-map layer grids.
 * Both build start-index tables as running sums, so each record's items form a contiguous range
 * that ends where the next record's range starts. drawTrackLayer walks the visible cells of a
 * layer and dispatches by shape kind to drawFrame, drawObjects, drawSprite or drawCurrentFrame.
 * The hit-box slots filled by buildHitBoxes are tested by checkHitCollision and stepped by
 * tickAnimations. All state is static and shared, so loading must run before drawing, and
 * buildHitBoxes must run before any collision check.
 */
import java.io.DataInputStream;

public final class GameAssets {

    /**
     * Size of each whole sprite, indexed by sprite id. These are read last from the sprite
     * resource and used when a part or tile draws an entire sprite rather than a frame region.
     */
    public static final short[] spriteWidths = new short[256];
    public static final short[] spriteHeights = new short[256];

    /**
     * Frame table: each of the 358 entries names a sprite, transform flags, a source offset inside
     * that sprite and a region width and height. drawFrame passes these to drawRegion.
     */
    public static final short[] frameSprites = new short[358];
    public static final byte[] frameFlags = new byte[358];
    public static final short[] frameOffsetX = new short[358];
    public static final short[] frameOffsetY = new short[358];
    public static final short[] frameWidths = new short[358];
    public static final byte[] frameHeights = new byte[358];

    /**
     * Tile groups: the items of group g occupy indices tileStarts[g] up to tileStarts[g+1] in the
     * 719-entry item arrays. tileStarts has one extra entry so the last group also has an end.
     */
    public static final short[] tileCount = new short[149];
    public static final short[] tileOffsets = new short[149];
    public static final short[] tileStarts = new short[150];
    public static final byte[] tileFrameKinds = new byte[719];
    public static final short[] tileSprites = new short[719];
    public static final short[] tileX = new short[719];
    public static final short[] tileY = new short[719];
    public static final byte[] tileFlags = new byte[719];

    /**
     * Animation tables: animation a owns frames animFrameStarts[a] up to animFrameStarts[a+1].
     * Each frame f then owns parts animPartStarts[f] up to animPartStarts[f+1] and sub-parts
     * animFrameSubStarts[f] up to animFrameSubStarts[f+1]. Each start table has one slot more than
     * the items it ranges over.
     */
    public static final short[] animReserved = new short[91];
    public static final short[] animWidths = new short[91];
    public static final short[] animHeights = new short[91];
    public static final short[] animFrameStarts = new short[92];
    public static final short[] animFrameSubStarts = new short[732];
    public static final short[] animPartStarts = new short[732];
    public static final byte[] animFrameDurations = new byte[731];
    /**
     * Part rectangles (x, y, width, height) used as collision bounds. getFrameBounds reads only
     * the first part of a frame.
     */
    public static final short[] partSrcX = new short[266];
    public static final short[] partSrcY = new short[266];
    public static final short[] partSrcW = new short[266];
    public static final short[] partSrcH = new short[266];
    /**
     * Anchor of each animation, subtracted from the draw position by drawSprite and from the probe
     * position by checkHitCollision.
     */
    public static final byte[] animOffsetX = new byte[91];
    public static final byte[] animOffsetY = new byte[91];

    /**
     * Sub-parts drawn for one frame. Kind 0 draws a whole sprite by id; any other kind draws an
     * entry of the frame table, whose id is held in subPartSprites.
     */
    public static final byte[] subPartKinds = new byte[1823];
    public static final short[] subPartSprites = new short[1823];
    public static final short[] subPartX = new short[1823];
    public static final short[] subPartY = new short[1823];
    public static final byte[] subPartFlags = new byte[1823];

    public static final byte[][][] hitMaps = new byte[0][][];

    /**
     * Object records grouped in 60 regions. objectStarts[r] is the first record index of region r,
     * and records are indexed by tileId in the kind 9 branch of drawTrackLayer.
     */
    public static final short[] objectStarts = new short[61];
    public static final short[] objectEnds = new short[61];
    public static final byte[] objectKinds = new byte[60];
    public static final short[] objectSprites = new short[60];
    public static final byte[] objectOffsetX = new byte[60];
    public static final byte[] objectOffsetY = new byte[60];
    public static final byte[] objectRegionA = new byte[60];
    public static final byte[] objectRegionB = new byte[60];
    public static final byte[] objectRegionC = new byte[60];
    public static final byte[] objectRegionD = new byte[60];
    public static final byte[] objectRegionE = new byte[60];
    public static final boolean[] objectActive = new boolean[60];
    public static final byte[] objectDataA = new byte[0];
    public static final byte[] objectDataB = new byte[0];

    /**
     * Per-map layer entries: mapSpriteStarts[m] plus a local layer index gives a global entry into
     * mapTileKinds, mapTileSolid and mapTileIndex. The value in mapTileIndex is the slot used in
     * hitGrids, or in hitShapeSprites, hitShapeKinds and hitTileGrids.
     */
    public static final short[] mapSpriteStarts = new short[17];
    public static final byte[] mapSpriteCounts = new byte[17];
    public static final byte[] mapTileKinds = new byte[85];
    public static final boolean[] mapTileSolid = new boolean[85];
    public static final short[] mapTileIndex = new short[85];
    /**
     * hitGrids holds 0 or 1 per cell for kind 2 layers. hitTileGrids holds, per cell, an index
     * into that slot's shape arrays, or -1 for an empty cell.
     */
    public static final byte[][] hitGrids = new byte[17][];
    public static final short[][] hitShapeSprites = new short[68][];
    public static final byte[][] hitShapeKinds = new byte[68][];
    public static final byte[][] hitTileGrids = new byte[68][];
    public static final byte[] mapLayerKinds = new byte[17];
    public static final short[] mapCols = new short[17];
    public static final short[] mapRows = new short[17];
    public static final short[] mapTileW = new short[17];
    public static final short[] mapTileH = new short[17];
    public static final byte[] mapLayerFlags = new byte[17];
    public static final short[] mapLayerAlpha = new short[17];
    /**
     * Set by every drawRegion path and cleared by flushFrame, which resets the clip once after any
     * run of region draws.
     */
    private static boolean dirty = false;
    private static int frameCounter = 0;
    /**
     * Visible rectangle tested by isOffscreen; it starts at 240 by 320 at the origin.
     */
    public static int viewWidth = 240;
    public static int viewHeight = 320;
    public static int viewX = 0;
    public static int viewY = 0;
    /**
     * Playback state per animation id. It is shared by every place that draws the same id, so each
     * drawCurrentFrame call on that id advances the same timer.
     */
    private static int[] animTimers = new int[91];
    public static final int[] animFrameIndex = new int[91];
    private static final boolean[] animDone = new boolean[91];
    private static final boolean[] animLoops = new boolean[91];
    /**
     * Returned by getFrameBounds when the caller passes null, so its contents are only valid until
     * the next such call.
     */
    private static int[] boundsBuffer = new int[4];
    /**
     * Written by drawTrackLayer when it draws a layer-1 cell for id 40 with a nonzero counter: 2
     * when that counter is 2, otherwise 0.
     */
    public static int nextFlag = 0;
    public static int currentFlag = 0;
    /**
     * Per hit slot: 0 means idle. checkHitCollision moves a counter off 0, then tickAnimations
     * raises it once per layer-1 draw until it reaches 8.
     */
    public static int[] hitCounters = new int[60];
    public static int[] hitOriginX = new int[60];
    public static int[] hitOriginY = new int[60];
    /**
     * Sixty slots of five ints each: id, left, right, top, bottom. hitBoxes holds the first part's
     * bounds of the slot's animation, while hitBoxesScreen holds the animation's full width and
     * height from the same origin.
     */
    public static int[] hitBoxes = new int[300];
    public static int[] hitBoxesScreen = new int[300];
    /**
     * Scratch arrays reused across calls; callers must read them before the next call that writes
     * them.
     */
    public static int[] scratchBounds = new int[4];
    public static int[] scratchBoundsB = new int[4];
    public static int[] scratchResult = new int[4];

    static {
        // Every animation starts as looping, so advanceFrame wraps rather than stopping at the
        // last frame.
        for (int i = 0; i < 91; i++) animLoops[i] = true;
    }

    /**
     * Reads the sprite resource in a fixed order: 358 frames, then 149 tile groups, then 91
     * animations, then 256 sprite widths and 256 sprite heights. Variable-length lists are stored
     * by running offsets into the flat arrays. Any exception ends loading silently and leaves the
     * tables holding whatever was read before it.
     */
    public static void loadSpriteData() {
        DataInputStream in = RecordStoreUtil.openResource("/x.dat");
        try {
            for (int i = 0; i < 358; i++) {
                frameSprites[i] = in.readShort();
                frameFlags[i] = in.readByte();
                frameOffsetX[i] = in.readShort();
                frameOffsetY[i] = in.readShort();
                frameWidths[i] = in.readShort();
                frameHeights[i] = in.readByte();
            }

            // Running total of tile items read so far, so each group's items go straight after the
            // previous group's.
            short tileOffset = 0;
            for (int i = 0; i < 149; i++) {
                tileCount[i] = in.readShort();
                tileOffsets[i] = in.readShort();
                // Start is recorded before this group's items are added; for example, if groups 0
                // and 1 hold 3 and 5 items, the starts are 0, 3 and 8.
                tileStarts[i] = tileOffset;
                
                short count = in.readShort();
                for (int j = 0; j < count; j++) {
                    tileFrameKinds[tileOffset + j] = in.readByte();
                    tileSprites[tileOffset + j] = in.readShort();
                    tileX[tileOffset + j] = in.readShort();
                    tileY[tileOffset + j] = in.readShort();
                    tileFlags[tileOffset + j] = in.readByte();
                }
                
                tileOffset += count;
            }
            // End sentinel, so drawObjects can read tileStarts[g+1] for the last group.
            tileStarts[149] = tileOffset;

            // Three independent cursors for frames, parts and sub-parts. Their totals must stay
            // within the array sizes (731, 266 and 1823).
            short animFrameIdx = 0;
            short animSubIdx = 0;
            short animPartIdx = 0;
            
            for (int i = 0; i < 91; i++) {
                animReserved[i] = in.readShort();
                animWidths[i] = in.readShort();
                animHeights[i] = in.readShort();
                animOffsetX[i] = in.readByte();
                animOffsetY[i] = in.readByte();
                
                short frameCount = in.readShort();
                // Recorded before the frame loop so animation i's frames begin exactly where
                // animation i-1's ended.
                animFrameStarts[i] = animFrameIdx;
                
                for (int f = 0; f < frameCount; f++) {
                    animFrameDurations[animFrameIdx + f] = in.readByte();
                    // Each frame's part range starts at the cursor as it stands before this
                    // frame's parts are read.
                    animPartStarts[animFrameIdx + f] = animPartIdx;
                    
                    short partCount = in.readShort();
                    for (int p = 0; p < partCount; p++) {
                        partSrcX[animPartIdx + p] = in.readShort();
                        partSrcY[animPartIdx + p] = in.readShort();
                        partSrcW[animPartIdx + p] = in.readShort();
                        partSrcH[animPartIdx + p] = in.readShort();
                    }
                    animPartIdx += partCount;
                    
                    short subCount = in.readShort();
                    // The sub-part start is set after the parts are read, since the file stores
                    // parts before sub-parts for each frame.
                    animFrameSubStarts[animFrameIdx + f] = animSubIdx;
                    
                    for (int s = 0; s < subCount; s++) {
                        subPartKinds[animSubIdx + s] = in.readByte();
                        subPartSprites[animSubIdx + s] = in.readShort();
                        subPartX[animSubIdx + s] = in.readShort();
                        subPartY[animSubIdx + s] = in.readShort();
                        subPartFlags[animSubIdx + s] = in.readByte();
                    }
                    animSubIdx += subCount;
                }
                
                animFrameIdx += frameCount;
            }
            
            // Closing sentinels: drawSprite and isOnLastFrame read the next start to find an end.
            // The values written at index 731 close the last frame's ranges when the file's frame
            // total is 731.
            animFrameStarts[91] = animFrameIdx;
            animFrameSubStarts[731] = animSubIdx;
            animPartStarts[731] = animPartIdx;

            for (int i = 0; i < 256; i++) {
                spriteWidths[i] = in.readShort();
            }
            for (int i = 0; i < 256; i++) {
                spriteHeights[i] = in.readShort();
            }

            // Reached only if every read succeeds; after an exception the stream is left to the
            // catch, which does nothing.
            in.close();
        } catch (Exception e) {}
    }

    /**
     * Reads the map resource, optionally loading object records, and loads either every map
     * (targetMapId -1) or a single map, skipping the others by their recorded byte lengths. Layer
     * grids are decoded from run-length data into hitGrids or hitTileGrids. Like loadSpriteData,
     * any exception ends loading silently.
     */
    public static void loadMapData(int targetMapId, boolean loadCollision, boolean loadObjects) {
        DataInputStream in = RecordStoreUtil.openResource("/x.map");
        try {
            // Byte lengths of the collision and object sections, used only to skip them.
            int headerCollisionCount = in.readInt();
            int headerObjectCount = in.readInt();
            
            // Byte length of each of the 17 map blocks, so maps that are not requested can be
            // skipped without parsing them.
            int[] mapByteCount = new int[17];
            for (int i = 0; i < 17; i++) {
                mapByteCount[i] = in.readInt();
            }
            
            // When collision loading is off, the collision section is skipped by its byte length.
            // When it is on, nothing here reads it, so the stream continues directly at the object
            // section.
            if (!loadCollision) {
                in.skip(headerCollisionCount);
            }
            
            if (!loadObjects) {
                in.skip(headerObjectCount);
            } else {
                // Same running-offset scheme as the sprite loader: each region's records and data
                // pairs are appended after the previous region's.
                short objectRecIdx = 0;
                short objectDataIdx = 0;
                
                for (int i = 0; i < 60; i++) {
                    objectRegionA[i] = in.readByte();
                    objectRegionB[i] = in.readByte();
                    objectRegionC[i] = in.readByte();
                    objectRegionD[i] = in.readByte();
                    objectRegionE[i] = in.readByte();
                    objectActive[i] = in.readByte() == 1;
                    
                    // Start indices are taken before this region's counts are read, so for region
                    // sizes 2 and 4 the starts are 0, 2 and 6.
                    objectStarts[i] = objectRecIdx;
                    objectEnds[i] = objectDataIdx;
                    
                    short objCount = in.readShort();
                    for (int j = 0; j < objCount; j++) {
                        objectKinds[objectRecIdx + j] = in.readByte();
                        objectSprites[objectRecIdx + j] = in.readShort();
                        objectOffsetX[objectRecIdx + j] = in.readByte();
                        objectOffsetY[objectRecIdx + j] = in.readByte();
                    }
                    objectRecIdx += objCount;
                    
                    short dataCount = in.readShort();
                    for (int j = 0; j < dataCount; j++) {
                        objectDataA[objectDataIdx + j] = in.readByte();
                        objectDataB[objectDataIdx + j] = in.readByte();
                    }
                    objectDataIdx += dataCount;
                }
                
                objectEnds[60] = 0;
                objectStarts[60] = 60;
            }
            
            // Cursor into the shared map entry tables. It advances only for maps actually loaded,
            // so when a single map is requested its entries begin at index 0.
            short tileSpriteIdx = 0;
            
            for (int m = 0; m < 17; m++) {
                // Maps before the target are skipped through the else branch, and the loop breaks
                // right after the target is read.
                if (targetMapId == -1 || targetMapId == m) {
                    mapLayerKinds[m] = in.readByte();
                    int cols = mapCols[m] = in.readShort();
                    int rows = mapRows[m] = in.readShort();
                    mapTileW[m] = in.readShort();
                    mapTileH[m] = in.readShort();
                    mapLayerFlags[m] = in.readByte();
                    mapLayerAlpha[m] = in.readShort();
                    
                    // Cell count of the layer, which both run-length decoders fill exactly. A run
                    // that passes this count writes past the end of the array and throws, which
                    // the catch swallows.
                    int totalTiles = cols * rows;
                    
                    mapSpriteStarts[m] = tileSpriteIdx;
                    short spriteCount = in.readShort();
                    // Stored as a byte, so a count above 127 wraps to a negative number in
                    // mapSpriteCounts, while the loop itself uses the full short.
                    mapSpriteCounts[m] = (byte) spriteCount;
                    
                    for (int s = 0; s < spriteCount; s++) {
                        byte kind = mapTileKinds[tileSpriteIdx + s] = in.readByte();
                        boolean solid = mapTileSolid[tileSpriteIdx + s] = in.readByte() == 1;
                        short spriteNum = mapTileIndex[tileSpriteIdx + s] = in.readShort();
                        
                        // Example: run bytes -3 and then 2 on a 5-cell grid decode to 0, 0, 0, 1,
                        // 1. spriteNum must be below 17, the size of hitGrids.
                        if (kind == 2) {
                            // run-length encoded grid: sign of each run byte gives the cell value, magnitude the length
                            hitGrids[spriteNum] = new byte[totalTiles];
                            int pos = 0;
                            do {
                                byte run = in.readByte();
                                int value = (run < 0) ? 0 : 1;
                                int length = (value == 1) ? run : -run;
                                for (int r = 0; r < length; r++) {
                                    hitGrids[spriteNum][pos++] = (byte) value;
                                }
                            } while (pos < totalTiles);
                        }
                        
                        // Solid kind 0 entries carry a shape table, whose entries each give a kind
                        // and a sprite id, followed by a per-cell grid of indices into that table.
                        // spriteNum must be below 68.
                        if (kind == 0 && solid) {
                            short shapeCount = in.readShort();
                            hitShapeKinds[spriteNum] = new byte[shapeCount];
                            hitShapeSprites[spriteNum] = new short[shapeCount];
                            for (int i = 0; i < shapeCount; i++) {
                                hitShapeKinds[spriteNum][i] = in.readByte();
                                hitShapeSprites[spriteNum][i] = in.readShort();
                            }
                            
                            // negative: run of empty cells, positive: single shape index + 1, zero: count and shape index + 1 follow
                            int pos = 0;
                            // Example: the bytes -2, 3, 0, 4, 2 decode to -1, -1, 2, 1, 1, 1, 1.
                            // The 3 becomes shape 2, and the zero introduces a run of 4 cells of
                            // shape 2-1=1.
                            hitTileGrids[spriteNum] = new byte[totalTiles];
                            do {
                                byte val = in.readByte();
                                if (val < 0) {
                                    int repeat = -val;
                                    for (int r = 0; r < repeat; r++) {
                                        hitTileGrids[spriteNum][pos++] = -1;
                                    }
                                } else if (val > 0) {
                                    hitTileGrids[spriteNum][pos++] = (byte) (val - 1);
                                } else {
                                    byte repeat = in.readByte();
                                    byte shape = (byte)(in.readByte() - 1);
                                    for (int r = 0; r < repeat; r++) {
                                        hitTileGrids[spriteNum][pos++] = shape;
                                    }
                                }
                            } while (pos < totalTiles);
                        }
                    }
                    
                    // Advances the cursor by this map's entry count, so the next loaded map's
                    // entries follow directly.
                    tileSpriteIdx += spriteCount;
                    if (m == targetMapId) break;
                } else {
                    // A map that is not requested is skipped by its byte length, leaving its table
                    // entries unchanged from any earlier load.
                    in.skip(mapByteCount[m]);
                }
            }
            
            in.close();
        } catch (Exception e) {}
    }

    /**
     * Returns the first part rectangle (x, y, width, height) of a given frame of an animation.
     * With a non-null result array it fills and returns that array; with null it fills the shared
     * boundsBuffer. frameIdx is relative to the animation's first frame.
     */
    public static int[] getFrameBounds(int[] result, int animId, int frameIdx) {
        short frameStart = animFrameStarts[animId];
        short boundsIdx = animPartStarts[frameStart + frameIdx];
        
        if (result != null) {
            result[0] = partSrcX[boundsIdx];
            result[1] = partSrcY[boundsIdx];
            result[2] = partSrcW[boundsIdx];
            result[3] = partSrcH[boundsIdx];
            return result;
        } else {
            boundsBuffer[0] = partSrcX[boundsIdx];
            boundsBuffer[1] = partSrcY[boundsIdx];
            boundsBuffer[2] = partSrcW[boundsIdx];
            boundsBuffer[3] = partSrcH[boundsIdx];
            return boundsBuffer;
        }
    }

    private static void setAnimDone(int animId) {
        animDone[animId] = true;
    }
    
    /**
     * The frame count is the gap between this animation's start and the next one's. For example,
     * starts of 10 and 14 give 4 frames, so index 3 is the last.
     */
    public static boolean isOnLastFrame(int animId) {
        short animStart = animFrameStarts[animId];
        int frameCount = animFrameStarts[animId + 1] - animStart;
        return animFrameIndex[animId] == frameCount - 1;
    }
    
    /**
     * Counts one tick per call and moves to the next frame once the tick count reaches the current
     * frame's duration. The leftover ticks carry over, and a finished animation no longer changes.
     */
    private static void advanceFrame(int animId) {
        if (animDone[animId]) return;
        
        int frame = animFrameIndex[animId];
        int timer = animTimers[animId];
        short animStart = animFrameStarts[animId];
        int totalFrames = animFrameStarts[animId + 1] - animStart;
        byte duration = animFrameDurations[animStart + frame];
        
        // Example: with a duration of 3 and a timer at 0, the first two calls only raise the
        // timer. The third reaches 3, resets the timer to 0 and moves to the next frame.
        timer++;
        if (timer >= duration) {
            timer -= duration;
            // A looping animation wraps to frame 0 after the last frame. A non-looping one stops
            // on its last frame and is marked done.
            if (animLoops[animId]) {
                frame = (frame + 1) % totalFrames;
            } else if (frame >= totalFrames - 1) {
                setAnimDone(animId);
            } else {
                frame++;
            }
        }
        
        animFrameIndex[animId] = frame;
        animTimers[animId] = timer;
    }
    
    /**
     * Draws one frame-table region at (x, y). XOR-ing the stored flags with flip lets the caller's
     * flip toggle the frame's own transform instead of replacing it.
     */
    public static void drawFrame(Graphics g, int frameId, int x, int y, int flip) {
        g.drawRegion(frameSprites[frameId], x, y, frameWidths[frameId], frameHeights[frameId], 
              frameOffsetX[frameId], frameOffsetY[frameId], frameFlags[frameId] ^ flip);
        dirty = true;
    }

    /**
     * Draws the animation's current frame and then advances it, so the first call shows the frame
     * that was current before the call.
     */
    public static void drawCurrentFrame(Graphics g, int animId, int x, int y, int flip) {
        drawSprite(g, animId, animFrameIndex[animId], x, y, flip);
        advanceFrame(animId);
    }

    private static int getFrameIndex(int animId) {
        return animFrameIndex[animId];
    }

    /**
     * Draws every sub-part of one frame of an animation, placed relative to the animation's anchor
     * and mirrored by flip 1 (horizontal) or flip 2 (vertical). frameIndex is relative to the
     * animation's first frame.
     */
    public static void drawSprite(Graphics g, int animId, int frameIndex, int x, int y, int flip) {
        short animWidth = animWidths[animId];
        short animHeight = animHeights[animId];
        
        int partX = 0;
        int partY = 0;
        int offsetX = animOffsetX[animId];
        int offsetY = animOffsetY[animId];
        
        // The anchor is mirrored together with the parts. For example, with a width of 40 and an
        // anchor x of 10, flip 1 moves the anchor to 29.
        if (flip == 1) {
            offsetX = animWidth - offsetX - 1;
        } else if (flip == 2) {
            offsetY = animHeight - offsetY - 1;
        }
        
        short frameStart = animFrameStarts[animId];
        short subStart = animFrameSubStarts[frameStart + frameIndex];
        short subEnd = animFrameSubStarts[frameStart + frameIndex + 1];
        
        for (int i = subStart; i < subEnd; i++) {
            short spriteId = subPartSprites[i];
            short width;
            short height;
            short spriteOffsetX;
            short spriteOffsetY;
            
            // A kind 0 part is a whole sprite drawn from its origin. Any other kind resolves a
            // frame entry to its sprite, its region size and its source offset.
            if (subPartKinds[i] == 0) {
                width = spriteWidths[spriteId];
                height = spriteHeights[spriteId];
                spriteOffsetX = 0;
                spriteOffsetY = 0;
            } else {
                width = frameWidths[spriteId];
                height = frameHeights[spriteId];
                spriteOffsetX = frameOffsetX[spriteId];
                spriteOffsetY = frameOffsetY[spriteId];
                spriteId = frameSprites[spriteId];
            }
            
            if (flip == 0) {
                partX = subPartX[i];
                partY = subPartY[i];
            } else if (flip == 1) {
                // The part is mirrored inside the animation's box. For example, with a width of
                // 40, a part at x 5 that is 10 wide is drawn at 40-5-10=25.
                partX = animWidth - subPartX[i] - width;
                partY = subPartY[i];
            } else if (flip == 2) {
                partX = subPartX[i];
                partY = animHeight - subPartY[i] - height;
            }
            
            // The part's own flags are XOR-ed with flip, so mirroring both the position and the
            // image gives a consistent flipped frame.
            g.drawRegion(spriteId, partX - offsetX + x, partY - offsetY + y,
                  width, height, spriteOffsetX, spriteOffsetY,
                  subPartFlags[i] ^ flip);
            dirty = true;
        }
    }

    /**
     * Draws a whole image at (x, y). When any region draw has run since the last flush, it first
     * counts one and resets the clip to the full 240 by 320 area.
     */
    public static void flushFrame(Graphics g, int frameId, int x, int y) {
        if (dirty) {
            frameCounter++;
            dirty = false;
            g.setClip(0, 0, 240, 320);
        }
        g.drawImage(frameId, x, y);
    }

    /**
     * Draws every item of tile group groupId, offset by (offsetX, offsetY). Kind 0 items are whole
     * sprites and kind 1 items are frame-table regions; items of any other kind are ignored.
     */
    public static void drawObjects(Graphics g, int groupId, int offsetX, int offsetY) {
        short objStart = tileStarts[groupId];
        short objEnd = tileStarts[groupId + 1];
        
        for (int i = objStart; i < objEnd; i++) {
            int x = tileX[i] + offsetX;
            int y = tileY[i] + offsetY;
            int frameId = tileSprites[i];
            
            switch (tileFrameKinds[i]) {
                case 0:
                    short width = spriteWidths[frameId];
                    short height = spriteHeights[frameId];
                    
                    // Only whole-sprite items are culled; frame items are always drawn.
                    if (isOffscreen(x, y, width, height)) continue;
                    
                    // A nonzero flag needs a transformed region draw, so the item is drawn with
                    // drawRegion using its transform. Otherwise the plain image path through
                    // flushFrame is used.
                    if (tileFlags[i] != 0) {
                        g.drawRegion(frameId, x, y, width, height, 0, 0, tileFlags[i]);
                        dirty = true;
                    } else {
                        flushFrame(g, frameId, x, y);
                    }
                    break;
                    
                case 1:
                    drawFrame(g, frameId, x, y, tileFlags[i]);
                    break;
            }
        }
    }
    
    /**
     * True only when the rectangle lies entirely beyond one edge of the view. Touching an edge
     * counts as visible.
     */
    private static boolean isOffscreen(int x, int y, int width, int height) {
        return x > viewWidth || y > viewHeight || x + width < viewX || y + height < viewY;
    }
    
    /**
     * Draws one layer of a map around the camera and draws karts before or after layer 1. Karts
     * with canSteer set are drawn below the layer-1 tiles and the rest above them, and only on
     * frames where effectTimer is even. Only kind 0 layers draw tiles, walking 18 columns by 20
     * rows from the cell under cameraX+72 and cameraY+72.
     */
    public static void drawTrackLayer(Graphics g, int mapId, int layerIndex, int cameraX, int cameraY) {
        int globalX = 0, globalY = 0;
        int col = 0, row = 0;
        
        int tileW = mapTileW[mapId];
        int tileH = mapTileH[mapId];
        int mapCol = mapCols[mapId];
        
        // Layers whose global entry is not marked solid are not drawn at all, and their karts are
        // not drawn either.
        int globalLayerIndex = mapSpriteStarts[mapId] + layerIndex;
        if (!mapTileSolid[globalLayerIndex]) return;
        
        short mapTileStartIndex = mapTileIndex[globalLayerIndex];
        
        // Game modes 0 and 1 draw all four karts; any other mode draws only kart 0.
        if (RaceScreen.gameMode == 0 || RaceScreen.gameMode == 1) {
            for (int i = 0; i < 4; i++) {
                if (layerIndex == 1 && RaceScreen.karts[i].canSteer && RaceScreen.karts[i].effectTimer % 2 == 0) {
                    RaceScreen.karts[i].draw(g, -cameraX, -cameraY);
                }
            }
        } else if (layerIndex == 1 && RaceScreen.karts[0].canSteer && RaceScreen.karts[0].effectTimer % 2 == 0) {
            RaceScreen.karts[0].draw(g, -cameraX, -cameraY);
        }
        
        if (mapTileKinds[globalLayerIndex] == 0) {
            // Example: for cameraX -100, cameraX+72 is -28, which divides to -1 and multiplies
            // back to -24, so the absolute value gives 24. This position is matched against
            // hitOriginX by findHitIndex.
            int alignedGlobalX = absolute((cameraX + 72) / 24 * 24);
            int alignedGlobalY = absolute((cameraY + 72) / 24 * 24);
            
            // Cell index = column + row*mapCol, using the absolute value before dividing by 24.
            // For -28 that is column 1, the same column as the aligned position above.
            int tileIndex = absolute((cameraX + 72)) / 24 + absolute(cameraY + 72) / 24 * mapCol;
            // Tracing cameraX -100 with a tileW of 24: screenX starts at -28+24=-4, and the tile
            // is drawn at -4-72=-76. That is world x 24 shifted by cameraX.
            int screenX = cameraX + 72 + tileW * (absolute(cameraX + 72) / 24);
            int screenY = cameraY + 72 + tileH * (absolute(cameraY + 72) / 24);
            
            // Hit counters advance once per layer-1 pass, before any cell reads them.
            if (layerIndex == 1) tickAnimations();
            
            int tileCursor = tileIndex;
            // One loop covers every cell. While col is below 18 it draws a cell and steps right;
            // otherwise it moves to the next row and resets the column state.
            while (row < 20) {
                if (col < 18 && row < 20) {
                    col++;
                    // A cell value of -1 marks an empty cell. Any other value indexes this layer's
                    // shape table for a sprite id and a kind.
                    int tileIdx = hitTileGrids[mapTileStartIndex][tileCursor];
                    
                    if (tileIdx != -1) {
                        int tileId = hitShapeSprites[mapTileStartIndex][tileIdx];
                        int shapeKind = hitShapeKinds[mapTileStartIndex][tileIdx];
                        
                        // Shape kinds 0 (whole image), 1 (frame), 2 (tile group), 3 (animation)
                        // and 9 (object record) are drawn; other kinds are skipped.
                        if (shapeKind == 0 || shapeKind == 9 || shapeKind == 3 || 
                            shapeKind == 1 || shapeKind == 2) {
                            switch (shapeKind) {
                                case 0:
                                    flushFrame(g, tileId, screenX - 72, screenY - 72);
                                    break;
                                    
                                case 1:
                                    drawFrame(g, tileId, screenX - 72, screenY - 72, 0);
                                    break;
                                    
                                case 2:
                                    drawObjects(g, tileId, screenX - 72, screenY - 72);
                                    break;
                                    
                                case 3:
                                    // Outside layer 1, every animation simply plays through
                                    // drawCurrentFrame.
                                    if (layerIndex != 1) {
                                        drawCurrentFrame(g, tileId, screenX - 72, screenY - 72, 0);
                                        break;
                                    }
                                    
                                    // On layer 1, ids 40, 44, 45, 46 and 48 play their animation,
                                    // while other animation ids show a fixed frame chosen by their
                                    // hit counter.
                                    if (tileId == 45 || tileId == 46 || tileId == 44 || 
                                        tileId == 48 || tileId == 40) {
                                        // Id 40 is drawn only in game mode 2; the other ids in
                                        // this group are drawn in every mode.
                                        if (tileId != 40 || RaceScreen.gameMode == 2) {
                                            int hitIndex = findHitIndex(alignedGlobalX, alignedGlobalY);
                                            
                                            // While its counter runs, id 40 is replaced by a frame
                                            // of animation 41: counters 2, 3, 4 and 5 show frames
                                            // 0 to 3. Other counter values draw nothing here.
                                            if (tileId == 40 && hitCounters[hitIndex] != 0) {
                                                nextFlag = hitCounters[hitIndex] == 2 ? 2 : 0;
                                                currentFlag = nextFlag;
                                                
                                                if (hitCounters[hitIndex] == 2) {
                                                    drawSprite(g, 41, 0, screenX - 72, screenY - 72, 0);
                                                }
                                                if (hitCounters[hitIndex] == 3) {
                                                    drawSprite(g, 41, 1, screenX - 72, screenY - 72, 0);
                                                }
                                                if (hitCounters[hitIndex] == 4) {
                                                    drawSprite(g, 41, 2, screenX - 72, screenY - 72, 0);
                                                }
                                                if (hitCounters[hitIndex] == 5) {
                                                    drawSprite(g, 41, 3, screenX - 72, screenY - 72, 0);
                                                }
                                            } else {
                                                drawCurrentFrame(g, tileId, screenX - 72, screenY - 72, 0);
                                            }
                                        }
                                        
                                        // Ids 44, 45 and 46 move as they animate, so their hit
                                        // slots are recomputed from the frame just drawn.
                                        if (tileId == 45 || tileId == 46 || tileId == 44) {
                                            updateHitBoxes(tileId, screenX - 72, screenY - 72, 
                                                         cameraX, cameraY);
                                        }
                                    } else {
                                        // The hit counter is used directly as the frame index. An
                                        // idle slot therefore shows frame 0, and a counting slot
                                        // shows later frames up to 8.
                                        int hitIndex = findHitIndex(alignedGlobalX, alignedGlobalY);
                                        drawSprite(g, tileId, hitCounters[hitIndex], 
                                                 screenX - 72, screenY - 72, 0);
                                    }
                                    break;
                                    
                                case 9:
                                    // The cell's sprite id indexes the object record tables, and
                                    // the record's own offset is added to the cell position.
                                    switch (objectKinds[tileId]) {
                                        case 0:
                                            flushFrame(g, objectSprites[tileId], 
                                                     screenX - 72 + objectOffsetX[tileId],
                                                     screenY - 72 + objectOffsetY[tileId]);
                                            break;
                                            
                                        case 1:
                                            drawFrame(g, objectSprites[tileId], 
                                                    screenX - 72 + objectOffsetX[tileId],
                                                    screenY - 72 + objectOffsetY[tileId], 0);
                                            break;
                                            
                                        case 2:
                                            drawObjects(g, objectSprites[tileId],
                                                      screenX - 72 + objectOffsetX[tileId],
                                                      screenY - 72 + objectOffsetY[tileId]);
                                            break;
                                            
                                        case 3:
                                            drawCurrentFrame(g, objectSprites[tileId], 
                                                      screenX - 72 + objectOffsetX[tileId],
                                                      screenY - 72 + objectOffsetY[tileId], 0);
                                            break;
                                    }
                                    break;
                            }
                        }
                    }
                    
                    // Moving one cell right advances the grid index by 1, the aligned position by
                    // tileW and the screen position by tileW.
                    tileCursor++;
                    alignedGlobalX += tileW;
                    screenX += tileW;
                } else {
                    row++;
                    // After 18 cells the cursor is 18 past the row's first visible column, so
                    // adding mapCol-18 lands on that column in the next row. With mapCol 40 it
                    // adds 22.
                    tileCursor += mapCol - 18;
                    col = 0;
                    alignedGlobalX = absolute((cameraX + 72) / 24 * 24);
                    alignedGlobalY += tileH;
                    screenY += tileH;
                    screenX = cameraX + 72 + tileW * (absolute((cameraX + 72)) / 24);
                }
            }
        }
        
        // Second kart pass: karts that cannot steer are drawn after the layer's tiles, so they
        // appear on top.
        if (RaceScreen.gameMode == 0 || RaceScreen.gameMode == 1) {
            for (int i = 0; i < 4; i++) {
                if (layerIndex == 1 && !RaceScreen.karts[i].canSteer && RaceScreen.karts[i].effectTimer % 2 == 0) {
                    RaceScreen.karts[i].draw(g, -cameraX, -cameraY);
                }
            }
        } else if (layerIndex == 1 && !RaceScreen.karts[0].canSteer && RaceScreen.karts[0].effectTimer % 2 == 0) {
            RaceScreen.karts[0].draw(g, -cameraX, -cameraY);
        }
    }
    
    /**
     * Rewrites every slot holding tileId with the bounds of that animation's current frame,
     * relative to the camera. Only the hitBoxesScreen coordinates and hitBoxes bounds are changed;
     * the slot ids and origins stay as set by buildHitBoxes.
     */
    private static void updateHitBoxes(int tileId, int screenX, int screenY, int cameraX, int cameraY) {
        for (int i = 0; i < 300; i += 5) {
            if (hitBoxes[i] == tileId) {
                scratchBounds = getFrameBounds(scratchBounds, tileId, getFrameIndex(tileId));
                
                hitBoxes[i + 1] = scratchBounds[0] + screenX - cameraX;
                hitBoxes[i + 2] = scratchBounds[2] + scratchBounds[0] + screenX - cameraX;
                hitBoxes[i + 3] = scratchBounds[1] + screenY - cameraY;
                hitBoxes[i + 4] = scratchBounds[3] + scratchBounds[1] + screenY - cameraY;
                hitBoxesScreen[i + 1] = screenX - cameraX;
                hitBoxesScreen[i + 2] = screenX + animWidths[tileId] - cameraX;
                hitBoxesScreen[i + 3] = screenY - cameraY;
                hitBoxesScreen[i + 4] = screenY - cameraY + animHeights[tileId];
            }
        }
    }
    
    /**
     * Used instead of a library call so that truncating division on negative camera values can be
     * turned into non-negative cell counts.
     */
    private static int absolute(int value) {
        return value < 0 ? -value : value;
    }
    
    /**
     * Scans every cell of a layer and, for each non-empty cell, records its position plus the
     * object offset of its sprite id in slot tileId-34. Up to two points are kept per slot, so
     * sprite ids must lie in 34 to 53. It returns the X table when horizontal is true, otherwise
     * the Y table.
     */
    public static int[][] computeHitPoints(int mapId, int layerIndex, boolean horizontal, int startX, int startY) {
        int tileW = mapTileW[mapId];
        int tileH = mapTileH[mapId];
        int mapCol = mapCols[mapId];
        
        int screenX = startX;
        int screenY = startY;
        
        int layerIdx = mapSpriteStarts[mapId] + layerIndex;
        short tileStartIndex = mapTileIndex[layerIdx];
        
        int[][] resultX = new int[20][2];
        int[][] resultY = new int[20][2];
        
        // The grid is walked in row order. Positions start at (startX, startY) and step by tileW,
        // wrapping to the next row after mapCol cells.
        for (int i = 0; i < hitTileGrids[tileStartIndex].length; i++) {
            int tileIdx = hitTileGrids[tileStartIndex][i];
            
            if (tileIdx != -1) {
                int tileId = hitShapeSprites[tileStartIndex][tileIdx];
                
                // A first point of exactly (0, 0) counts as empty, so a later cell writes point 0
                // again. With a third or later cell, the last one stays in point 1.
                if (resultX[tileId - 34][0] == 0 && resultY[tileId - 34][0] == 0) {
                    resultX[tileId - 34][0] = screenX + objectOffsetX[tileId];
                    resultY[tileId - 34][0] = screenY + objectOffsetY[tileId];
                } else {
                    resultX[tileId - 34][1] = screenX + objectOffsetX[tileId];
                    resultY[tileId - 34][1] = screenY + objectOffsetY[tileId];
                }
            }
            
            screenX += tileW;
            // Example: with a startX of 0, tileW 24 and mapCol 10, the X position wraps back to 0
            // when it reaches 240.
            if (screenX >= startX + tileW * mapCol) {
                screenX = startX;
                screenY += tileH;
            }
        }
        
        // A slot seen only once gets its single point copied into point 1, so both points are
        // always filled once point 0 is.
        for (int i = 0; i < 20; i++) {
            if (resultX[i][1] == 0 && resultY[i][1] == 0) {
                resultX[i][1] = resultX[i][0];
                resultY[i][1] = resultY[i][0];
            }
        }
        
        return horizontal ? resultX : resultY;
    }
    
    /**
     * Fills the hit slots in grid order, one slot per non-empty cell of the layer. Each slot
     * stores its id, the first-part bounds in hitBoxes and the full animation box in
     * hitBoxesScreen, all measured from (startX, startY). It must run before checkHitCollision and
     * before findHitIndex can match anything.
     */
    public static void buildHitBoxes(int mapId, int layerIndex, int startX, int startY) {
        int idx = 0;
        int tileW = mapTileW[mapId];
        int tileH = mapTileH[mapId];
        int mapCol = mapCols[mapId];
        
        int screenX = startX;
        int screenY = startY;
        
        int layerIdx = mapSpriteStarts[mapId] + layerIndex;
        short tileStartIndex = mapTileIndex[layerIdx];
        
        for (int i = 0; i < hitTileGrids[tileStartIndex].length; i++) {
            int tileIdx = hitTileGrids[tileStartIndex][i];
            
            if (tileIdx != -1) {
                int tileId = hitShapeSprites[tileStartIndex][tileIdx];
                
                // Ids 44, 45 and 46 use the frame currently playing; every other id uses the
                // bounds of frame 0.
                if (tileId == 45 || tileId == 46 || tileId == 44) {
                    scratchBounds = getFrameBounds(scratchBounds, tileId, getFrameIndex(tileId));
                } else {
                    scratchBounds = getFrameBounds(scratchBounds, tileId, 0);
                }
                
                // The cell's origin is kept per slot so findHitIndex can find a slot from a cell
                // position while drawing.
                hitOriginX[idx / 5] = screenX;
                hitOriginY[idx / 5] = screenY;
                
                hitBoxes[idx] = tileId;
                hitBoxes[idx + 1] = scratchBounds[0] + screenX;
                hitBoxes[idx + 2] = scratchBounds[2] + scratchBounds[0] + screenX;
                hitBoxes[idx + 3] = scratchBounds[1] + screenY;
                hitBoxes[idx + 4] = scratchBounds[3] + scratchBounds[1] + screenY;
                
                hitBoxesScreen[idx] = tileId;
                hitBoxesScreen[idx + 1] = screenX;
                hitBoxesScreen[idx + 2] = screenX + animWidths[tileId];
                hitBoxesScreen[idx + 3] = screenY;
                hitBoxesScreen[idx + 4] = screenY + animHeights[tileId];
                
                idx += 5;
            }
            
            screenX += tileW;
            if (screenX >= startX + tileW * mapCol) {
                screenX = startX;
                screenY += tileH;
            }
        }
    }

    /**
     * Returns the slot whose stored origin equals (x, y), with the highest matching index winning.
     * It returns 100 when no slot matches.
     */
    private static int findHitIndex(int x, int y) {
        int index = 100;
        
        for (int i = 0; i < 60; i++) {
            if (x == hitOriginX[i] && y == hitOriginY[i]) {
                index = i;
            }
        }
        
        return index;
    }
    
    /**
     * A counter that has started keeps counting by one per call until it reaches 8, then stays
     * there. Counters at 0 stay idle.
     */
    private static void tickAnimations() {
        for (int i = 0; i < 60; i++) {
            if (hitCounters[i] != 0 && hitCounters[i] != 8) {
                hitCounters[i]++;
            }
        }
    }
    
    /**
     * Clears every counter, origin and slot, returning the hit state to the idle state it has
     * before buildHitBoxes runs.
     */
    public static void resetHitState() {
        for (int i = 0; i < 60; i++) {
            hitCounters[i] = 0;
            hitOriginX[i] = 0;
            hitOriginY[i] = 0;
        }
        
        for (int i = 0; i < 300; i++) {
            hitBoxes[i] = 0;
            hitBoxesScreen[i] = 0;
        }
    }
    
    /**
     * Tests a kart's first-part box, placed at (x, y) minus the animation anchor, against every
     * idle hit slot. Touching an expanded screen box clears that kart's canSteer, except for the
     * listed ids. It returns the id of the first slot whose hitBoxes rectangle overlaps, or -1
     * when none does or a rule rejects the hit.
     */
    public static int checkHitCollision(int x, int y, int animId, int frameIndex, int kartIndex, int mode) {
        int left = x - animOffsetX[animId];
        int top = y - animOffsetY[animId];
        
        scratchBoundsB = getFrameBounds(scratchBoundsB, animId, frameIndex);
        
        for (int i = 0; i < 300; i += 5) {
            // Slots whose counter has started are ignored until resetHitState clears them.
            if (hitCounters[i / 5] != 0) continue;
            
            // This test uses hitBoxesScreen, with the kart's top extended 20 upward. Ids -1, 40
            // and 43 to 48 never block steering.
            if (left + scratchBoundsB[0] + scratchBoundsB[2] > hitBoxesScreen[i + 1] &&
                left + scratchBoundsB[0] < hitBoxesScreen[i + 2] &&
                top + scratchBoundsB[1] + scratchBoundsB[3] > hitBoxesScreen[i + 3] &&
                top + scratchBoundsB[1] - 20 < hitBoxesScreen[i + 4] &&
                hitBoxes[i] != -1 && hitBoxes[i] != 43 && hitBoxes[i] != 44 &&
                hitBoxes[i] != 45 && hitBoxes[i] != 46 && hitBoxes[i] != 47 &&
                hitBoxes[i] != 48 && hitBoxes[i] != 40) {
                RaceScreen.karts[kartIndex].canSteer = false;
            }
            
            // The overlap test is strict: a box that only touches an edge does not count.
            if (left + scratchBoundsB[0] + scratchBoundsB[2] > hitBoxes[i + 1] &&
                left + scratchBoundsB[0] < hitBoxes[i + 2] &&
                top + scratchBoundsB[1] + scratchBoundsB[3] > hitBoxes[i + 3] &&
                top + scratchBoundsB[1] < hitBoxes[i + 4]) {
                
                // Outside game mode 2, id 40 ends the scan with -1 on first contact, so later
                // slots are not tested.
                if (hitBoxes[i] == 40 && RaceScreen.gameMode != 2) return -1;
                
                // Ids 43 and 47 start their counter only when mode is 0, while id 40 always does.
                // Starting a counter also advances that animation by one tick.
                if ((hitBoxes[i] == 43 || hitBoxes[i] == 47 || hitBoxes[i] == 40) &&
                    (mode == 0 || hitBoxes[i] == 40)) {
                    hitCounters[i / 5]++;
                    advanceFrame(hitBoxes[i]);
                }
                
                // Ids 71 and 72 also need the point (x, y) itself to be strictly inside the box;
                // otherwise the scan ends with -1.
                if (hitBoxes[i] == 71 || hitBoxes[i] == 72) {
                    if (x > hitBoxes[i + 1] && x < hitBoxes[i + 2] &&
                        y > hitBoxes[i + 3] && y < hitBoxes[i + 4]) {
                        return hitBoxes[i];
                    } else {
                        return -1;
                    }
                } else {
                    return hitBoxes[i];
                }
            }
        }
        
        return -1;
    }
    
    /**
     * Writes a terrain code for the cell at (x, y) on layer 3 of mapId into scratchResult[param],
     * and returns how the ground grid changes between the previous position (x-dx, y-dy) and the
     * current one. Cells are 24 by 24 and indexed as column + row*cols. The result is 3 when the
     * cell and both one-step-back neighbours are ground, 1 when the x neighbour is not ground, 2
     * when the y neighbour is not ground, and 0 when the cell itself is not ground.
     */
    public static int probeTerrain(int mapId, int x, int y, int dx, int dy, int param) {
        int resultIndex;
        int cols = mapCols[mapId];
        // The ground grid comes from global map entry 0, whatever mapId is.
        int groundTileIndex = mapTileIndex[0];
        // Example: with x 50, y 30 and cols 10, the cell is 50/24 + (30/24)*10 = 2+10 = 12.
        int tileIdx = hitTileGrids[mapTileIndex[mapSpriteStarts[mapId] + 3]][x / 24 + y / 24 * cols];
        
        // For an empty layer-3 cell, scratchResult[param] keeps whatever value it held before.
        if (tileIdx != -1) {
            int tileId = hitShapeSprites[mapTileIndex[mapSpriteStarts[mapId] + 3]][tileIdx];
            int shapeKind = hitShapeKinds[mapTileIndex[mapSpriteStarts[mapId] + 3]][tileIdx];
            
            // Shape kind 0 and the other kinds use separate id-to-code tables, so the same id can
            // give different codes. For example, 127 gives 13 in both, but 125 gives 4 for kind 0
            // and 20 otherwise.
            if (shapeKind == 0) {
                if (tileId == 83 || tileId == 115 || tileId == 148 || tileId == 194) {
                    scratchResult[param] = 18;
                } else if (tileId == 116 || tileId == 149 || tileId == 195) {
                    scratchResult[param] = 17;
                } else if (tileId == 79 || tileId == 117 || tileId == 150) {
                    scratchResult[param] = 16;
                } else if (tileId == 127 || tileId == 152 || tileId == 197) {
                    scratchResult[param] = 13;
                } else if (tileId == 77 || tileId == 128 || tileId == 153 || tileId == 196) {
                    scratchResult[param] = 12;
                } else if (tileId == 67 || tileId == 101 || tileId == 139 || tileId == 174) {
                    scratchResult[param] = 10;
                } else if (tileId == 66 || tileId == 100 || tileId == 138 || tileId == 173) {
                    scratchResult[param] = 9;
                } else if (tileId == 82 || tileId == 126 || tileId == 155 || tileId == 187) {
                    scratchResult[param] = 5;
                } else if (tileId == 78 || tileId == 125 || tileId == 154 || tileId == 188) {
                    scratchResult[param] = 4;
                } else if (tileId == 81) {
                    scratchResult[param] = 3;
                } else if (tileId == 80) {
                    scratchResult[param] = 7;
                } else if (tileId == 68 || tileId == 102 || tileId == 140 || tileId == 175) {
                    scratchResult[param] = 6;
                } else if (tileId == 189) {
                    scratchResult[param] = 1;
                } else if (tileId == 64 || tileId == 98 || tileId == 136 || tileId == 171) {
                    scratchResult[param] = 99;
                } else {
                    scratchResult[param] = 0;
                }
            } else {
                if (tileId == 125 || tileId == 39 || tileId == 73 || tileId == 5) {
                    scratchResult[param] = 20;
                } else if (tileId == 131 || tileId == 38 || tileId == 74 || tileId == 4) {
                    scratchResult[param] = 19;
                } else if (tileId == 129) {
                    scratchResult[param] = 17;
                } else if (tileId == 130 || tileId == 1) {
                    scratchResult[param] = 16;
                } else if (tileId == 132 || tileId == 37 || tileId == 65 || tileId == 2) {
                    scratchResult[param] = 15;
                } else if (tileId == 122 || tileId == 35 || tileId == 66 || tileId == 3) {
                    scratchResult[param] = 14;
                } else if (tileId == 127) {
                    scratchResult[param] = 13;
                } else if (tileId == 128 || tileId == 32 || tileId == 67 || tileId == 0) {
                    scratchResult[param] = 11;
                } else if (tileId == 124 || tileId == 36 || tileId == 72 || tileId == 9) {
                    scratchResult[param] = 8;
                } else if (tileId == 40 || tileId == 71 || tileId == 8) {
                    scratchResult[param] = 7;
                } else if (tileId == 133) {
                    scratchResult[param] = 6;
                } else if (tileId == 34 || tileId == 76 || tileId == 6) {
                    scratchResult[param] = 3;
                } else if (tileId == 123 || tileId == 33 || tileId == 75 || tileId == 7) {
                    scratchResult[param] = 2;
                } else if (tileId == 126 || tileId == 31 || tileId == 68) {
                    scratchResult[param] = 1;
                } else if (tileId == 142 || tileId == 64 || tileId == 86 || tileId == 97) {
                    scratchResult[param] = 98;
                } else {
                    scratchResult[param] = 0;
                }
            }
        }
        
        // hitGrids cells hold only 0 or 1 from the run-length decoder, so equality with 1 selects
        // ground cells.
        if (hitGrids[groundTileIndex][(x / 24 + y / 24 * cols)] == 1) {
            // The neighbours are the cells one step back along x alone and along y alone. For
            // example, with x 50 and dx 5, 45/24=1, so the x neighbour is cell 11 next to cell 12.
            if (hitGrids[groundTileIndex][((x - dx) / 24 + y / 24 * cols)] == 1 &&
                    hitGrids[groundTileIndex][(x / 24 + (y - dy) / 24 * cols)] == 1) {
                resultIndex = 3;
            } else if (hitGrids[groundTileIndex][((x - dx) / 24 + y / 24 * cols)] == 0) {
                resultIndex = 1;
            } else if (hitGrids[groundTileIndex][(x / 24 + (y - dy) / 24 * cols)] == 0) {
                resultIndex = 2;
            } else {
                resultIndex = 0;
            }
        } else {
            resultIndex = 0;
        }

        return resultIndex;
    }
}
