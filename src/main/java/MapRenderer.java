/*
 * Loads tile maps and image sets, draws the two-layer scrolling tile map through a pair of back
 * buffers, and classifies any map pixel into a numeric code from the tile ids under it. State is
 * shared only through static fields of GameCanvas, Ball2 and Ball3. loadMap must fill mapWidth,
 * mapHeight, terrainTiles, overlayTiles and the start and target positions before initPathNodes,
 * getTileType or drawMap read them, and tileRanges and tileImages must already be set. Positions
 * and speeds are fixed point with a scale of 10000, and trigonometry is looked up in angleTable.
 * The remaining methods track a dirty rectangle, update score and meter state, and decode counted
 * arrays and matrices from a byte stream.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static and the class keeps no fields of its own, so methods share results only
 * by writing GameCanvas, Ball2 and Ball3 fields.
 */
public class MapRenderer {

	/**
	 * Reads the first four bytes as a big-endian signed int, masking each to 0..255 so a negative
	 * byte cannot smear its sign over the higher bytes; {0, 0, 1, 2} gives 258. The array needs at
	 * least four bytes.
	 */
	public static int readBigEndianInt(byte[] bytes) {
		int value = (bytes[0] & 255) << 24;
		int next = value | (bytes[1] & 255) << 16;
		value = next | (bytes[2] & 255) << 8;
		return value | (bytes[3] & 255);
	}

	/**
	 * Fills from -sideMargin across bufferWidth + 10 pixels and screenHeight + 20 pixels down,
	 * covering the left margin and running past the right and bottom edges.
	 */
	public static void fillBackground(Graphics g, int color) {
		int x = -GameCanvas.sideMargin;
		int y = 0;
		int width = GameCanvas.bufferWidth + 10;
		int height = GameCanvas.screenHeight + 20;
		ImageLoader.fillRect(g, x, y, width, height, color);
	}

	public static void invalidateView() {
		// Covers the whole buffer. The x range -sideMargin..bufferWidth maps to 0..bufferWidth +
		// sideMargin and is then clipped to bufferWidth.
		markDirtyRect(-GameCanvas.sideMargin, 0, GameCanvas.bufferWidth, GameCanvas.screenHeight);
		// Also sets repaintRequested directly, so a repaint follows even when markDirtyRect
		// computes an empty area.
		GameCanvas.repaintRequested = true;
	}

	/**
	 * Builds the polyline the follow point travels along: a start node near the ball start, one
	 * node for each scanned row that holds a type-2 tile, and the target as the final node. Slots
	 * that are never written keep -1.
	 */
	public static void initPathNodes() {
		int half = GameCanvas.rows / 2;
		// Node count grows with map height over half a screen. With mapHeight 40 and rows 10, half
		// is 5 and pathNodeCount is 2 + 480 / 5 = 98. rows must be at least 2, or half is 0 and the
		// division throws.
		GameCanvas.pathNodeCount = 2 + (GameCanvas.mapHeight * 12) / half;
		GameCanvas.pathXs = new int[GameCanvas.pathNodeCount];
		GameCanvas.pathYs = new int[GameCanvas.pathNodeCount];
		int i;
		for(i = 0; i < GameCanvas.pathNodeCount; ++i) {
			GameCanvas.pathXs[i] = -1;
			GameCanvas.pathYs[i] = -1;
		}
		// The first node sits 6 pixels right of and 6 pixels above the start position found by
		// loadMap; it is written at the current pathIndex, which must already be inside the array.
		GameCanvas.pathXs[Ball3.pathIndex] = 6 + MapRenderer.fixedToInt(Ball3.startX);
		GameCanvas.pathYs[Ball3.pathIndex] = -6 + MapRenderer.fixedToInt(Ball3.startY);
		++Ball3.pathIndex;
		// Scan rows upwards; each row holding a tile of type 2 adds a node and skips half a screen
		for(int row = GameCanvas.mapHeight; row > GameCanvas.rows; --row) {
			int col = 0;
			while(col < GameCanvas.mapWidth) {
				int x = 6 + col * 12;
				int y = 6 + row * 12;
				// x and y are the centre of cell (col, row). On the first pass row equals
				// mapHeight, so y lies past the map, getTileType returns 9 and nothing matches.
				if(2 == MapRenderer.getTileType(x, y)) {
					GameCanvas.pathXs[Ball3.pathIndex] = x;
					GameCanvas.pathYs[Ball3.pathIndex] = y;
					++Ball3.pathIndex;
					// Together with the loop's --row, the next row scanned is row - half - 1: with
					// half 5, a hit at row 30 resumes at row 24. Only the leftmost matching cell
					// of a row becomes a node.
					row -= half;
					break;
				}
				else {
					++col;
				}
			}
			// Once the array is full, the index is pulled back to the last slot, and the target
			// then overwrites that slot. This keeps pathIndex + 1 inside the array for
			// updateDirection, since pathNodeCount is at least 2.
			if(GameCanvas.pathNodeCount <= Ball3.pathIndex) {
				Ball3.pathIndex = GameCanvas.pathNodeCount - 1;
				break;
			}
		}
		// The target takes the slot after the last node found, or the last slot when the array
		// filled up.
		GameCanvas.pathXs[Ball3.pathIndex] = MapRenderer.fixedToInt(GameCanvas.targetX);
		GameCanvas.pathYs[Ball3.pathIndex] = MapRenderer.fixedToInt(GameCanvas.targetY);
		// pathIndex and frameCount3 both return to 0, then stepX and stepY are aimed along the
		// first segment, from node 0 to node 1.
		Ball3.pathIndex = 0;
		GameCanvas.frameCount3 = Ball3.pathIndex;
		Ball3.followX = MapRenderer.toFixed(GameCanvas.pathXs[Ball3.pathIndex]);
		Ball3.followY = MapRenderer.toFixed(GameCanvas.pathYs[Ball3.pathIndex]);
		MapRenderer.updateDirection();

		// followX and followY end at the centre of the current view in fixed point, not at node 0.
		Ball3.followX = MapRenderer.toFixed(Ball3.viewX + GameCanvas.screenWidth / 2);
		Ball3.followY = MapRenderer.toFixed(Ball3.viewY + GameCanvas.screenHeight / 2);
	}

	/**
	 * With a valid pair of back buffers, the previous frame is reused: it is copied, shifted by
	 * the scroll change, into the other buffer, only the strips of tiles that came into view are
	 * drawn, the buffers swap, and the result is blitted. Otherwise every visible tile is drawn
	 * into buffer 0.
	 */
	public static void drawMap(Graphics g) {
		// offsetX and offsetY are the sub-tile shift, from -11 to 0 for non-negative scroll. A
		// scrollX of 30 pixels gives startCol 2 and offsetX 24 - 30 = -6, so column 2 is drawn at
		// x -6 and column 3 at x 6.
		int offsetX = MapRenderer.fixedToInt(GameCanvas.scrollX) / 12 * 12 - MapRenderer.fixedToInt(GameCanvas.scrollX);
		int offsetY = MapRenderer.fixedToInt(GameCanvas.scrollY) / 12 * 12 - MapRenderer.fixedToInt(GameCanvas.scrollY);
		int startCol = MapRenderer.fixedToInt(GameCanvas.scrollX) / 12;
		int startRow = MapRenderer.fixedToInt(GameCanvas.scrollY) / 12;
		// Negative scroll is clamped to column and row 0 here, while offsetX and offsetY keep the
		// unclamped shift.
		if(startCol < 0) {
			startCol = 0;
		}

		if(startRow < 0) {
			startRow = 0;
		}

		Graphics buffer;
		int nextBuffer;
		if(true == GameCanvas.bufferValid && null != GameCanvas.backBuffers) {
			// Scroll the previous buffer into the other one and only draw the uncovered strips
			nextBuffer = 1-GameCanvas.currentBuffer;
			buffer = GameCanvas.backBuffers[nextBuffer].getGraphics();

			// bufferScrollX/bufferScrollY hold the scroll position the current back buffer was drawn at. A
			// positive dx or dy means the view moved left or up, and new tiles appear at the left
			// or top edge.
			int dx = GameCanvas.bufferScrollX - MapRenderer.fixedToInt(GameCanvas.scrollX);
			int dy = GameCanvas.bufferScrollY - MapRenderer.fixedToInt(GameCanvas.scrollY);
			GameCanvas.bufferScrollX = MapRenderer.fixedToInt(GameCanvas.scrollX);
			GameCanvas.bufferScrollY = MapRenderer.fixedToInt(GameCanvas.scrollY);
			int shiftX = -GameCanvas.sideMargin + dx;
			// The previous frame in currentBuffer is the source and the other buffer the target,
			// so the copy never reads the image it writes. After the shift by (dx, dy), only the
			// edge strips still need tiles.
			ImageLoader.drawImage(buffer, shiftX, dy, GameCanvas.backBuffers[GameCanvas.currentBuffer]);
			int firstCol = startCol > 0 ? startCol : 0;
			int firstRow = startRow > 0 ? startRow : 0;

			// The view moved up, so rows are drawn downward from firstRow until dy plus one tile
			// is covered. dy 5 takes two passes (5 + 12 and -7 + 12 are both above 0) and draws
			// rows firstRow and firstRow + 1.
			if(dy > 0) {
				int remaining = dy;
				int step = 0;
				for(step = 0; remaining+12 > 0; ++step) {
					int row = firstRow+step;
					// Columns run from startCol to startCol + columns inclusive; those at or past
					// mapWidth are skipped.
					for(int col = startCol; col <= startCol+GameCanvas.columns; ++col) {
						if(col < GameCanvas.mapWidth) {
							int tile;
							// Cell values are 1-based indices into tileImages, and 0 means an
							// empty cell. The overlayTiles layer is drawn after terrainTiles, so it
							// appears on top.
							if(GameCanvas.terrainTiles[row*GameCanvas.mapWidth+col] > 0) {
								tile=GameCanvas.terrainTiles[row*GameCanvas.mapWidth+col]-1;
								ImageLoader.drawImage(buffer, offsetX+(col-startCol)*12, offsetY+(row-startRow)*12, GameCanvas.tileImages[tile]);
							}

							if(GameCanvas.overlayTiles[row*GameCanvas.mapWidth+col] > 0) {
								tile=GameCanvas.overlayTiles[row*GameCanvas.mapWidth+col]-1;
								ImageLoader.drawImage(buffer, offsetX+(col-startCol)*12, offsetY+(row-startRow)*12, GameCanvas.tileImages[tile]);
							}
						}
					}
					remaining -= 12;
				}
			}

			// The view moved down, so rows are drawn upward from firstRow + rows. The loop runs
			// while remaining - 24 < 0, so dy -5 takes three passes (-29, -17, -5) and draws rows
			// firstRow + rows, firstRow + rows - 1 and firstRow + rows - 2.
			if(dy < 0) {
				int remaining = dy;
				int step = 0;
				for(step = 0; remaining-24 < 0; ++step) {
					int row = firstRow + GameCanvas.rows - step;
					// The row < mapHeight test sits in the column loop condition, so a row below
					// the map ends that pass without drawing.
					for(int col = startCol; col <= startCol+GameCanvas.columns && row < GameCanvas.mapHeight; ++col) {
						if(col < GameCanvas.mapWidth) {
							int tile;
							if(GameCanvas.terrainTiles[row*GameCanvas.mapWidth+col] > 0) {
								tile=GameCanvas.terrainTiles[row*GameCanvas.mapWidth+col]-1;
								ImageLoader.drawImage(buffer, offsetX+(col-startCol)*12, offsetY+(row-startRow)*12, GameCanvas.tileImages[tile]);
							}

							if(GameCanvas.overlayTiles[row*GameCanvas.mapWidth+col] > 0) {
								tile=GameCanvas.overlayTiles[row*GameCanvas.mapWidth+col]-1;
								ImageLoader.drawImage(buffer, offsetX+(col-startCol)*12, offsetY+(row-startRow)*12, GameCanvas.tileImages[tile]);
							}
						}
					}
					remaining += 12;
				}
			}

			// The view moved left, so columns are drawn rightward from firstCol with the same pass
			// count as the dy > 0 case: dx 12 gives two columns (24 and 12 are above 0, then 0
			// stops).
			if(dx > 0) {
				int remaining = dx;
				int step = 0;
				for(step = 0; remaining+12 > 0; ++step) {
					int col = firstCol+step;
					for(int row = startRow; row <= startRow+GameCanvas.rows; ++row) {
						if(row < GameCanvas.mapHeight) {
							int tile;
							if(GameCanvas.terrainTiles[row*GameCanvas.mapWidth+col] > 0) {
								tile=GameCanvas.terrainTiles[row*GameCanvas.mapWidth+col]-1;
								ImageLoader.drawImage(buffer, offsetX+(col-startCol)*12, offsetY+(row-startRow)*12, GameCanvas.tileImages[tile]);
							}

							if(GameCanvas.overlayTiles[row*GameCanvas.mapWidth+col] > 0) {
								tile=GameCanvas.overlayTiles[row*GameCanvas.mapWidth+col]-1;
								ImageLoader.drawImage(buffer, offsetX+(col-startCol)*12, offsetY+(row-startRow)*12, GameCanvas.tileImages[tile]);
							}
						}
					}
					remaining -= 12;
				}
			}

			// The view moved right, so columns are drawn leftward from startCol + columns. The
			// loop runs while remaining - 12 < 0, so dx -5 takes two passes (-17, then -5) and
			// draws columns startCol + columns and startCol + columns - 1.
			if(dx < 0) {
				int remaining = dx;
				int step = 0;
				for(step = 0; remaining-12 < 0; ++step) {
					int col = startCol+GameCanvas.columns-step;
					// Columns at or past mapWidth end the pass, because the test is in the row
					// loop condition.
					for(int row = startRow; row <= startRow+GameCanvas.rows && col < GameCanvas.mapWidth; ++row) {
						if(row < GameCanvas.mapHeight) {
							int tile;
							if(GameCanvas.terrainTiles[row*GameCanvas.mapWidth+col] > 0) {
								tile=GameCanvas.terrainTiles[row*GameCanvas.mapWidth+col]-1;
								ImageLoader.drawImage(buffer, offsetX+(col-startCol)*12, offsetY+(row-startRow)*12, GameCanvas.tileImages[tile]);
							}

							if(GameCanvas.overlayTiles[row*GameCanvas.mapWidth+col] > 0) {
								tile=GameCanvas.overlayTiles[row*GameCanvas.mapWidth+col]-1;
								ImageLoader.drawImage(buffer, offsetX+(col-startCol)*12, offsetY+(row-startRow)*12, GameCanvas.tileImages[tile]);
							}
						}
					}

					remaining += 12;
				}
			}

			// The buffer just drawn becomes the source for the next incremental frame;
			// bufferScrollX and bufferScrollY were already set above to the scroll it was drawn
			// at.
			GameCanvas.currentBuffer = nextBuffer;
			ImageLoader.drawImage(g, -GameCanvas.sideMargin, 0, GameCanvas.backBuffers[GameCanvas.currentBuffer]);
			return;
		}

		// Full redraw into buffer 0. Setting bufferValid lets the next call take the incremental
		// path from this frame.
		GameCanvas.currentBuffer = 0;
		buffer = GameCanvas.backBuffers[GameCanvas.currentBuffer].getGraphics();
		GameCanvas.bufferValid = true;
		GameCanvas.bufferScrollX = MapRenderer.fixedToInt(GameCanvas.scrollX);
		GameCanvas.bufferScrollY = MapRenderer.fixedToInt(GameCanvas.scrollY);
		// Draws columns + 2 by rows + 2 tiles, a spare column and row beyond the view for the
		// sub-tile shift, and skips cells outside the map on every side.
		for(int col = startCol; col <= startCol+GameCanvas.columns+1; ++col) {
			if(col < GameCanvas.mapWidth && col >= 0) {
				for(int row = startRow; row <= startRow+GameCanvas.rows+1; ++row) {
					if(row < GameCanvas.mapHeight && row >= 0) {
						int tile;
						if(GameCanvas.terrainTiles[row*GameCanvas.mapWidth+col] > 0) {
							tile=GameCanvas.terrainTiles[row*GameCanvas.mapWidth+col]-1;
							ImageLoader.drawImage(buffer, offsetX+(col-startCol)*12, offsetY+(row-startRow)*12, GameCanvas.tileImages[tile]);
						}

						if(GameCanvas.overlayTiles[row*GameCanvas.mapWidth+col] > 0) {
							tile=GameCanvas.overlayTiles[row*GameCanvas.mapWidth+col]-1;
							ImageLoader.drawImage(buffer, offsetX+(col-startCol)*12, offsetY+(row-startRow)*12, GameCanvas.tileImages[tile]);
						}
					}
				}
			}
		}

		// Blitted at -sideMargin, the same x offset the incremental path uses.
		ImageLoader.drawImage(g, -GameCanvas.sideMargin, 0, GameCanvas.backBuffers[GameCanvas.currentBuffer]);
	}

	/**
	 * Sets Ball3.stepX and stepY to a 13-pixel step, in fixed point, along the segment from node
	 * pathIndex to node pathIndex + 1, so both nodes must exist; initPathNodes calls it with
	 * pathIndex 0 and at least two nodes. For dx 30 and dy 40 the length is 50, the unit direction
	 * is 0.6 and 0.8 (6000 and 8000), and the steps are 78000 and 104000, 7.8 and 10.4 pixels.
	 */
	public static void updateDirection() {
		int dx = GameCanvas.pathXs[Ball3.pathIndex + 1] - GameCanvas.pathXs[Ball3.pathIndex];
		int dy = GameCanvas.pathYs[Ball3.pathIndex + 1] - GameCanvas.pathYs[Ball3.pathIndex];
		// The length is truncated to whole pixels, so any segment shorter than one pixel,
		// including two equal nodes, takes the zero-step branch.
		long length = MapRenderer.fixedToInt(MapRenderer.sqrtFixed(MapRenderer.toFixed(dx * dx + dy * dy)));
		if(length == 0) {
			Ball3.stepX = 0;
			Ball3.stepY = 0;
		}
		else {
			// unit direction scaled to a step of 13
			Ball3.stepX = MapRenderer.fixedMul(MapRenderer.fixedDiv(MapRenderer.toFixed(dx), MapRenderer.toFixed(length)), MapRenderer.toFixed(13));
			Ball3.stepY = MapRenderer.fixedMul(MapRenderer.fixedDiv(MapRenderer.toFixed(dy), MapRenderer.toFixed(length)), MapRenderer.toFixed(13));
		}
	}

	/**
	 * Returns 9 for any point on or outside the map border (x or y of 0 or less, or at or beyond
	 * the map's pixel size), so callers can probe off the map without index errors. Inside, the
	 * overlay layer is classified first, and the terrain layer decides only when the overlay gives
	 * 9.
	 */
	public static int getTileType(long x, long y) {
		int result=9;
		if(0 < x && 0 < y) {
			if(12*GameCanvas.mapWidth > x && 12*GameCanvas.mapHeight > y) {
				result=MapRenderer.classifyTileByRegion(x, y);
				if(9 == result) {
					result=MapRenderer.classifyTile(x, y);
				}
			}
		}
		return result;
	}

	// Tiles split along a diagonal: "down" runs from top-left to bottom-right, "up" from bottom-left to top-right
	public static int classifyTile(long x, long y) {
		// Maps the terrain id of the cell containing (x, y) to a code from 1 to 8, or to 9. The
		// corner points describe the cell's diagonals: down from (col*12, row*12) to (col*12+11,
		// row*12+11), up from (col*12, row*12+11) to (col*12+11, row*12). Where a cell is split,
		// edgeSide returning 1 picks the first code: the upper-right half for the down diagonal
		// and the upper-left half for the up diagonal.
		long col = x/12;
		long row = y/12;
		long downStartX = col*12;
		long downStartY = row*12;
		long upEndX = col*12+12-1;
		long upEndY = row*12;
		long upStartX = col*12;
		long upStartY = row*12+12-1;
		long downEndX = col*12+12-1;
		long downEndY = row*12+12-1;
		// Row-major index, the same layout as terrainTiles and overlayTiles.
		int index = (int) (row*GameCanvas.mapWidth+col);
		int result=9;
		// Repeats the bounds test from getTileType, so classifyTileByRegion can call this method
		// directly.
		if(0 < x && 0 < y) {
			if(12*GameCanvas.mapWidth > x && 12*GameCanvas.mapHeight > y) {
				// tileRanges[k] is a {first id, count} range, and an id matches when first <= id <
				// first + count. The branches are tested in order and the first match wins, so
				// overlapping ranges resolve to the earlier one. No match leaves 9.
				if(GameCanvas.tileRanges[1][0] <= GameCanvas.terrainTiles[index] && GameCanvas.tileRanges[1][0] + GameCanvas.tileRanges[1][1] > GameCanvas.terrainTiles[index]) {
					if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(downStartX), MapRenderer.toFixed(downStartY), MapRenderer.toFixed(downEndX), MapRenderer.toFixed(downEndY))) {
						result=3;
					} else {
						result=2;
					}
				}
				else if(GameCanvas.tileRanges[3][0] <= GameCanvas.terrainTiles[index] && GameCanvas.tileRanges[3][0] + GameCanvas.tileRanges[3][1] > GameCanvas.terrainTiles[index]) {
					if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(upStartX), MapRenderer.toFixed(upStartY), MapRenderer.toFixed(upEndX), MapRenderer.toFixed(upEndY))) {
						result=3;
					} else {
						result=1;
					}
				}
				else if(GameCanvas.tileRanges[4][0] <= GameCanvas.terrainTiles[index] && GameCanvas.tileRanges[4][0] + GameCanvas.tileRanges[4][1] > GameCanvas.terrainTiles[index]) {
					if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(downStartX), MapRenderer.toFixed(downStartY), MapRenderer.toFixed(downEndX), MapRenderer.toFixed(downEndY))) {
						result=3;
					} else {
						result=1;
					}
				}
				else if(GameCanvas.tileRanges[5][0] <= GameCanvas.terrainTiles[index] && GameCanvas.tileRanges[5][0] + GameCanvas.tileRanges[5][1] > GameCanvas.terrainTiles[index]) {
					if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(downStartX), MapRenderer.toFixed(downStartY), MapRenderer.toFixed(downEndX), MapRenderer.toFixed(downEndY))) {
						result=1;
					} else {
						result=3;
					}
				}
				else if(GameCanvas.tileRanges[6][0] <= GameCanvas.terrainTiles[index] && GameCanvas.tileRanges[6][0] + GameCanvas.tileRanges[6][1] > GameCanvas.terrainTiles[index]) {
					if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(upStartX), MapRenderer.toFixed(upStartY), MapRenderer.toFixed(upEndX), MapRenderer.toFixed(upEndY))) {
						result=1;
					} else {
						result=3;
					}
				}
				else if(GameCanvas.tileRanges[7][0] <= GameCanvas.terrainTiles[index] && GameCanvas.tileRanges[7][0] + GameCanvas.tileRanges[7][1] > GameCanvas.terrainTiles[index]) {
					result=1;
				}
				else if(GameCanvas.tileRanges[18][0] <= GameCanvas.terrainTiles[index] && GameCanvas.tileRanges[18][0] + GameCanvas.tileRanges[18][1] > GameCanvas.terrainTiles[index]) {
					if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(upStartX), MapRenderer.toFixed(upStartY), MapRenderer.toFixed(upEndX), MapRenderer.toFixed(upEndY))) {
						result=3;
					} else {
						result=2;
					}
				}
				else if(GameCanvas.tileRanges[19][0] <= GameCanvas.terrainTiles[index] && GameCanvas.tileRanges[19][0] + GameCanvas.tileRanges[19][1] > GameCanvas.terrainTiles[index]) {
					if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(downStartX), MapRenderer.toFixed(downStartY), MapRenderer.toFixed(downEndX), MapRenderer.toFixed(downEndY))) {
						result=3;
					} else {
						result=2;
					}
				}
				else if(GameCanvas.tileRanges[20][0] <= GameCanvas.terrainTiles[index] && GameCanvas.tileRanges[20][0] + GameCanvas.tileRanges[20][1] > GameCanvas.terrainTiles[index]) {
					if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(downStartX), MapRenderer.toFixed(downStartY), MapRenderer.toFixed(downEndX), MapRenderer.toFixed(downEndY))) {
						result=2;
					} else {
						result=3;
					}
				}
				else if(GameCanvas.tileRanges[21][0] <= GameCanvas.terrainTiles[index] && GameCanvas.tileRanges[21][0] + GameCanvas.tileRanges[21][1] > GameCanvas.terrainTiles[index]) {
					if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(upStartX), MapRenderer.toFixed(upStartY), MapRenderer.toFixed(upEndX), MapRenderer.toFixed(upEndY))) {
						result=2;
					} else {
						result=3;
					}
				}
				else if(GameCanvas.tileRanges[22][0] <= GameCanvas.terrainTiles[index] && GameCanvas.tileRanges[22][0] + GameCanvas.tileRanges[22][1] > GameCanvas.terrainTiles[index]) {
					result=2;
				}
				else if(GameCanvas.tileRanges[23][0] <= GameCanvas.terrainTiles[index] && GameCanvas.tileRanges[23][0] + GameCanvas.tileRanges[23][1] > GameCanvas.terrainTiles[index]) {
					if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(upStartX), MapRenderer.toFixed(upStartY), MapRenderer.toFixed(upEndX), MapRenderer.toFixed(upEndY))) {
						result=8;
					} else {
						result=3;
					}
				}
				else if(GameCanvas.tileRanges[24][0] <= GameCanvas.terrainTiles[index] && GameCanvas.tileRanges[24][0] + GameCanvas.tileRanges[24][1] > GameCanvas.terrainTiles[index]) {
					if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(upStartX), MapRenderer.toFixed(upStartY), MapRenderer.toFixed(upEndX), MapRenderer.toFixed(upEndY))) {
						result=5;
					} else {
						result=3;
					}
				}
				else if(GameCanvas.tileRanges[25][0] <= GameCanvas.terrainTiles[index] && GameCanvas.tileRanges[25][0] + GameCanvas.tileRanges[25][1] > GameCanvas.terrainTiles[index]) {
					if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(downStartX), MapRenderer.toFixed(downStartY), MapRenderer.toFixed(downEndX), MapRenderer.toFixed(downEndY))) {
						result=8;
					} else {
						result=3;
					}
				}
				else if(GameCanvas.tileRanges[26][0] <= GameCanvas.terrainTiles[index] && GameCanvas.tileRanges[26][0] + GameCanvas.tileRanges[26][1] > GameCanvas.terrainTiles[index]) {
					if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(downStartX), MapRenderer.toFixed(downStartY), MapRenderer.toFixed(downEndX), MapRenderer.toFixed(downEndY))) {
						result=5;
					} else {
						result=3;
					}
				}
				else if(GameCanvas.tileRanges[27][0] <= GameCanvas.terrainTiles[index] && GameCanvas.tileRanges[27][0] + GameCanvas.tileRanges[27][1] > GameCanvas.terrainTiles[index]) {
					if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(downStartX), MapRenderer.toFixed(downStartY), MapRenderer.toFixed(downEndX), MapRenderer.toFixed(downEndY))) {
						result=3;
					} else {
						result=8;
					}
				}
				else if(GameCanvas.tileRanges[28][0] <= GameCanvas.terrainTiles[index] && GameCanvas.tileRanges[28][0] + GameCanvas.tileRanges[28][1] > GameCanvas.terrainTiles[index]) {
					if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(downStartX), MapRenderer.toFixed(downStartY), MapRenderer.toFixed(downEndX), MapRenderer.toFixed(downEndY))) {
						result=3;
					} else {
						result=5;
					}
				}
				else if(GameCanvas.tileRanges[29][0] <= GameCanvas.terrainTiles[index] && GameCanvas.tileRanges[29][0] + GameCanvas.tileRanges[29][1] > GameCanvas.terrainTiles[index]) {
					if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(upStartX), MapRenderer.toFixed(upStartY), MapRenderer.toFixed(upEndX), MapRenderer.toFixed(upEndY))) {
						result=3;
					} else {
						result=8;
					}
				}
				else if(GameCanvas.tileRanges[30][0] <= GameCanvas.terrainTiles[index] && GameCanvas.tileRanges[30][0] + GameCanvas.tileRanges[30][1] > GameCanvas.terrainTiles[index]) {
					if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(upStartX), MapRenderer.toFixed(upStartY), MapRenderer.toFixed(upEndX), MapRenderer.toFixed(upEndY))) {
						result=3;
					} else {
						result=5;
					}
				}
				else if(GameCanvas.tileRanges[31][0] <= GameCanvas.terrainTiles[index] && GameCanvas.tileRanges[31][0] + GameCanvas.tileRanges[31][1] > GameCanvas.terrainTiles[index]) {
					result=3;
				}
				else if(GameCanvas.tileRanges[39][0] <= GameCanvas.terrainTiles[index] && GameCanvas.tileRanges[39][0] + GameCanvas.tileRanges[39][1] > GameCanvas.terrainTiles[index]) {
					result=8;
				}
			}
		}
		return result;
	}

	/**
	 * Uses the same cell geometry as classifyTile but tests overlayTiles. An overlay id in
	 * tileRanges[2] defers wholly to the terrain result. A split overlay returns a fixed code (3,
	 * 4, 5, 6, 7 or 8) on one side of its diagonal and defers to classifyTile on the other. An
	 * overlay id in no range returns 9, which makes getTileType fall back to classifyTile.
	 */
	public static int classifyTileByRegion(long x, long y) {
		long col = x/12;
		long row = y/12;
		long downStartX = col*12;
		long downStartY = row*12;
		long upEndX = col*12+12-1;
		long upEndY = row*12;
		long upStartX = col*12;
		long upStartY = row*12+12-1;
		long downEndX = col*12+12-1;
		long downEndY = row*12+12-1;

		// No bounds test guards this index, so x and y must lie inside the map, as getTileType has
		// already checked.
		int index = (int) (row*GameCanvas.mapWidth+col);
		int result = 9;
		// Ranges are tested in order and the first match wins, as in classifyTile.
		if(GameCanvas.tileRanges[2][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[2][0] + GameCanvas.tileRanges[2][1] > GameCanvas.overlayTiles[index]) {
			result = MapRenderer.classifyTile(x, y);
		}
		else if(GameCanvas.tileRanges[8][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[8][0] + GameCanvas.tileRanges[8][1] > GameCanvas.overlayTiles[index]) {
			if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(upStartX), MapRenderer.toFixed(upStartY), MapRenderer.toFixed(upEndX), MapRenderer.toFixed(upEndY))) {
				result = MapRenderer.classifyTile(x, y);
			} else {
				result = 4;
			}
		}
		else if(GameCanvas.tileRanges[9][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[9][0] + GameCanvas.tileRanges[9][1] > GameCanvas.overlayTiles[index]) {
			if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(downStartX), MapRenderer.toFixed(downStartY), MapRenderer.toFixed(downEndX), MapRenderer.toFixed(downEndY))) {
				result = MapRenderer.classifyTile(x, y);
			} else {
				result = 4;
			}
		}
		else if(GameCanvas.tileRanges[10][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[10][0] + GameCanvas.tileRanges[10][1] > GameCanvas.overlayTiles[index]) {
			if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(downStartX), MapRenderer.toFixed(downStartY), MapRenderer.toFixed(downEndX), MapRenderer.toFixed(downEndY))) {
				result = 4;
			} else {
				result = MapRenderer.classifyTile(x, y);
			}
		}
		else if(GameCanvas.tileRanges[11][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[11][0] + GameCanvas.tileRanges[11][1] > GameCanvas.overlayTiles[index]) {
			if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(upStartX), MapRenderer.toFixed(upStartY), MapRenderer.toFixed(upEndX), MapRenderer.toFixed(upEndY))) {
				result = 4;
			} else {
				result = MapRenderer.classifyTile(x, y);
			}
		}
		else if(GameCanvas.tileRanges[12][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[12][0] + GameCanvas.tileRanges[12][1] > GameCanvas.overlayTiles[index]) {
			result = 4;
		}
		else if(GameCanvas.tileRanges[13][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[13][0] + GameCanvas.tileRanges[13][1] > GameCanvas.overlayTiles[index]) {
			if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(upStartX), MapRenderer.toFixed(upStartY), MapRenderer.toFixed(upEndX), MapRenderer.toFixed(upEndY))) {
				result = MapRenderer.classifyTile(x, y);
			} else {
				result = 5;
			}
		}
		else if(GameCanvas.tileRanges[14][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[14][0] + GameCanvas.tileRanges[14][1] > GameCanvas.overlayTiles[index]) {
			if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(downStartX), MapRenderer.toFixed(downStartY), MapRenderer.toFixed(downEndX), MapRenderer.toFixed(downEndY))) {
				result = MapRenderer.classifyTile(x, y);
			} else {
				result = 5;
			}
		}
		else if(GameCanvas.tileRanges[15][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[15][0] + GameCanvas.tileRanges[15][1] > GameCanvas.overlayTiles[index]) {
			if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(downStartX), MapRenderer.toFixed(downStartY), MapRenderer.toFixed(downEndX), MapRenderer.toFixed(downEndY))) {
				result = 5;
			} else {
				result = MapRenderer.classifyTile(x, y);
			}
		}
		else if(GameCanvas.tileRanges[16][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[16][0] + GameCanvas.tileRanges[16][1] > GameCanvas.overlayTiles[index]) {
			if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(upStartX), MapRenderer.toFixed(upStartY), MapRenderer.toFixed(upEndX), MapRenderer.toFixed(upEndY))) {
				result = 5;
			} else {
				result = MapRenderer.classifyTile(x, y);
			}
		}
		else if(GameCanvas.tileRanges[17][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[17][0] + GameCanvas.tileRanges[17][1] > GameCanvas.overlayTiles[index]) {
			result = 5;
		}
		else if(GameCanvas.tileRanges[23][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[23][0] + GameCanvas.tileRanges[23][1] > GameCanvas.overlayTiles[index]) {
			if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(upStartX), MapRenderer.toFixed(upStartY), MapRenderer.toFixed(upEndX), MapRenderer.toFixed(upEndY))) {
				result = 8;
			} else {
				result = 3;
			}
		}
		else if(GameCanvas.tileRanges[24][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[24][0] + GameCanvas.tileRanges[24][1] > GameCanvas.overlayTiles[index]) {
			if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(upStartX), MapRenderer.toFixed(upStartY), MapRenderer.toFixed(upEndX), MapRenderer.toFixed(upEndY))) {
				result = 5;
			} else {
				result = 3;
			}
		}
		else if(GameCanvas.tileRanges[25][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[25][0] + GameCanvas.tileRanges[25][1] > GameCanvas.overlayTiles[index]) {
			if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(downStartX), MapRenderer.toFixed(downStartY), MapRenderer.toFixed(downEndX), MapRenderer.toFixed(downEndY))) {
				result = 8;
			} else {
				result = 3;
			}
		}
		else if(GameCanvas.tileRanges[26][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[26][0] + GameCanvas.tileRanges[26][1] > GameCanvas.overlayTiles[index]) {
			if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(downStartX), MapRenderer.toFixed(downStartY), MapRenderer.toFixed(downEndX), MapRenderer.toFixed(downEndY))) {
				result = 5;
			} else {
				result = 3;
			}
		}
		else if(GameCanvas.tileRanges[27][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[27][0] + GameCanvas.tileRanges[27][1] > GameCanvas.overlayTiles[index]) {
			if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(downStartX), MapRenderer.toFixed(downStartY), MapRenderer.toFixed(downEndX), MapRenderer.toFixed(downEndY))) {
				result = 3;
			} else {
				result = 8;
			}
		}
		else if(GameCanvas.tileRanges[28][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[28][0] + GameCanvas.tileRanges[28][1] > GameCanvas.overlayTiles[index]) {
			if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(downStartX), MapRenderer.toFixed(downStartY), MapRenderer.toFixed(downEndX), MapRenderer.toFixed(downEndY))) {
				result = 3;
			} else {
				result = 5;
			}
		}
		else if(GameCanvas.tileRanges[29][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[29][0] + GameCanvas.tileRanges[29][1] > GameCanvas.overlayTiles[index]) {
			if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(upStartX), MapRenderer.toFixed(upStartY), MapRenderer.toFixed(upEndX), MapRenderer.toFixed(upEndY))) {
				result = 3;
			} else {
				result = 8;
			}
		}
		else if(GameCanvas.tileRanges[30][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[30][0] + GameCanvas.tileRanges[30][1] > GameCanvas.overlayTiles[index]) {
			if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(upStartX), MapRenderer.toFixed(upStartY), MapRenderer.toFixed(upEndX), MapRenderer.toFixed(upEndY))) {
				result = 3;
			} else {
				result = 5;
			}
		}
		else if(GameCanvas.tileRanges[31][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[31][0] + GameCanvas.tileRanges[31][1] > GameCanvas.overlayTiles[index]) {
			result = 3;
		}
		else if(GameCanvas.tileRanges[32][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[32][0] + GameCanvas.tileRanges[32][1] > GameCanvas.overlayTiles[index]) {
			result = 6;
		}
		else if(GameCanvas.tileRanges[33][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[33][0] + GameCanvas.tileRanges[33][1] > GameCanvas.overlayTiles[index]) {
			if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(upStartX), MapRenderer.toFixed(upStartY), MapRenderer.toFixed(upEndX), MapRenderer.toFixed(upEndY))) {
				result = MapRenderer.classifyTile(x, y);
			} else {
				result = 7;
			}
		}
		else if(GameCanvas.tileRanges[34][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[34][0] + GameCanvas.tileRanges[34][1] > GameCanvas.overlayTiles[index]) {
			if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(downStartX), MapRenderer.toFixed(downStartY), MapRenderer.toFixed(downEndX), MapRenderer.toFixed(downEndY))) {
				result = MapRenderer.classifyTile(x, y);
			} else {
				result = 7;
			}
		}
		else if(GameCanvas.tileRanges[35][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[35][0] + GameCanvas.tileRanges[35][1] > GameCanvas.overlayTiles[index]) {
			if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(downStartX), MapRenderer.toFixed(downStartY), MapRenderer.toFixed(downEndX), MapRenderer.toFixed(downEndY))) {
				result = 6;
			} else {
				result = MapRenderer.classifyTile(x, y);
			}
		}
		else if(GameCanvas.tileRanges[36][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[36][0] + GameCanvas.tileRanges[36][1] > GameCanvas.overlayTiles[index]) {
			if(1 <= edgeSide(MapRenderer.toFixed(x), MapRenderer.toFixed(y), MapRenderer.toFixed(upStartX), MapRenderer.toFixed(upStartY), MapRenderer.toFixed(upEndX), MapRenderer.toFixed(upEndY))) {
				result = 6;
			} else {
				result = MapRenderer.classifyTile(x, y);
			}
		}
		else if(GameCanvas.tileRanges[37][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[37][0] + GameCanvas.tileRanges[37][1] > GameCanvas.overlayTiles[index]) {
			result = 7;
		}
		else if(GameCanvas.tileRanges[38][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[38][0] + GameCanvas.tileRanges[38][1] > GameCanvas.overlayTiles[index]) {
			result = 6;
		}
		else if(GameCanvas.tileRanges[39][0] <= GameCanvas.overlayTiles[index] && GameCanvas.tileRanges[39][0] + GameCanvas.tileRanges[39][1] > GameCanvas.overlayTiles[index]) {
			result = 8;
		}
		return result;
	}

	/**
	 * Loads one hole's map into the two tile layers, then scans it for the start and target cells.
	 */
	public static void loadMap(int course, int hole) {
		MapRenderer.collectGarbage();
		// The resource name is "/" plus holeNames[courseHoles[course][hole]] plus ".map";
		// readResource returns the whole file as one array.
		byte[] data = MapRenderer.readResource(new StringBuffer().append("/").append(GameCanvas.holeNames[GameCanvas.courseHoles[course][hole]]).append(".map").toString());
		// Map file layout: width byte, height byte, then width*height terrain bytes (terrainTiles),
		// then width*height overlay bytes (overlayTiles). All values are read unsigned, 0..255.
		GameCanvas.mapWidth = data[0]&255;
		GameCanvas.mapHeight = data[1]&255;
		// A zero width or height leaves terrainTiles and overlayTiles as they were, and the scan
		// below then runs no iterations.
		if(GameCanvas.mapWidth > 0 && GameCanvas.mapHeight > 0) {
			// An exception in this block is caught with no action, leaving the layers holding
			// whatever was read before it.
			try
			{
				ByteArrayInputStream stream = new ByteArrayInputStream(data);
				int size = GameCanvas.mapWidth*GameCanvas.mapHeight;
				byte[] layer = new byte[size];
				GameCanvas.terrainTiles = new short[size];
				GameCanvas.overlayTiles = new short[size];
				// Skipping the two header bytes makes the first read start at the terrain layer;
				// the second read continues directly after it.
				stream.skip(2);
				stream.read(layer, 0, size);

				int i;
				for(i = 0; i < layer.length; ++i) {
					// Masking with 255 keeps ids above 127 positive in the short arrays, so they
					// compare as 128..255 against tileRanges.
					GameCanvas.terrainTiles[i] = (short)(layer[i]&255);
				}

				stream.read(layer, 0, size);
				for(i = 0; i < layer.length; ++i) {
					GameCanvas.overlayTiles[i] = (short)(layer[i]&255);
				}
			}
			catch(Exception ex) {

			}
		}

		// Ball3.reset runs first and the start fields are cleared after it, so a map with no start
		// cell leaves the start at 0, 0. targetX and targetY are not cleared and keep their
		// previous values when no target cell exists.
		Ball3.reset();
		Ball3.startX = 0;
		Ball3.startHeight = 0;
		Ball3.startY = 0;
		int found = 0;
		int seen = 0;
		int row;
		// seen records which kinds of cell have been met (bit 1 start, bit 2 target) and found
		// which positions are already fixed; the scan stops once found is 3.
		for(row = 0; row < GameCanvas.mapHeight; ++row) {
			int col;
			for(col = 0; col < GameCanvas.mapWidth; ++col) {
				// The start cell is the first cell in row-major order, top row first, whose
				// overlay or terrain id is in tileRanges[1]. The target cell is found the same way
				// with tileRanges[2].
				if(GameCanvas.tileRanges[1][0] <= GameCanvas.overlayTiles[row*GameCanvas.mapWidth+col] && GameCanvas.tileRanges[1][0] + GameCanvas.tileRanges[1][1] > GameCanvas.overlayTiles[row*GameCanvas.mapWidth+col]) {
					seen = seen | 1;
				}
				else {
					if(GameCanvas.tileRanges[1][0] <= GameCanvas.terrainTiles[row*GameCanvas.mapWidth+col] && GameCanvas.tileRanges[1][0] + GameCanvas.tileRanges[1][1] > GameCanvas.terrainTiles[row*GameCanvas.mapWidth+col]) {
						seen = seen | 1;
					}
				}

				if((seen&1) == 1 && (found&1) != 1) {
					// The start uses the cell's left edge and bottom edge: col 3, row 5 gives (36,
					// 72) pixels, stored as (360000, 720000).
					Ball3.startX = MapRenderer.toFixed(col*12);
					Ball3.startY = MapRenderer.toFixed(row*12+12);
					found = found | 1;
				}

				if(GameCanvas.tileRanges[2][0] <= GameCanvas.overlayTiles[row*GameCanvas.mapWidth+col] && GameCanvas.tileRanges[2][0] + GameCanvas.tileRanges[2][1] > GameCanvas.overlayTiles[row*GameCanvas.mapWidth+col]) {
					seen = seen | 2;
				}
				else {
					if(GameCanvas.tileRanges[2][0] <= GameCanvas.terrainTiles[row*GameCanvas.mapWidth+col] && GameCanvas.tileRanges[2][0] + GameCanvas.tileRanges[2][1] > GameCanvas.terrainTiles[row*GameCanvas.mapWidth+col]) {
						seen = seen | 2;
					}
				}

				if((seen&2) == 2 && (found&2) != 2) {
					// The target is the cell's horizontal centre on its bottom edge: col 3, row 5
					// gives (42, 72) pixels.
					GameCanvas.targetX = MapRenderer.toFixed(col*12+6);
					GameCanvas.targetY = MapRenderer.toFixed(row*12+12);
					found = found | 2;
					seen = seen^2;
				}

				// Both loops end together as soon as found is 3; otherwise the whole map is
				// scanned.
				if(found != 3) {
					continue;
				}
				break;
			}
			if(found != 3) {
				continue;
			}
			break;
		}
		MapRenderer.collectGarbage();
	}

	/**
	 * drawMap indexes tileImages by cell value minus 1, so the image order must match the ids
	 * stored in the map layers.
	 */
	public static void loadTileImages() {
		GameCanvas.tileImages = ImageLoader.loadImages("/00_pvi_tile");
	}

	/**
	 * Images 2 to 8 of the set fill avatar slots 3, 2, 1, 5, 4, 8 and 9; slots 0, 6 and 7 stay
	 * null. The set must hold at least 9 images.
	 */
	public static void loadFigureImages() {
		GameCanvas.avatarImages = new Image[10];
		Image[] images = ImageLoader.loadImages("/02_pv_figure");
		GameCanvas.dialogImage = images[0];
		GameCanvas.cursorImage = images[1];
		GameCanvas.avatarImages[3] = images[2];
		GameCanvas.avatarImages[2] = images[3];
		GameCanvas.avatarImages[1] = images[4];
		GameCanvas.avatarImages[5] = images[5];
		GameCanvas.avatarImages[4] = images[6];
		GameCanvas.avatarImages[8] = images[7];
		GameCanvas.avatarImages[9] = images[8];
	}

	/**
	 * loadMap reads the map's width and height from the first two bytes of the returned array.
	 */
	public static byte[] readResource(String path) {
		return ResourceReader.readBytes(path);
	}

	// Newton iteration on a fixed-point value
	public static long sqrtFixed(long value) {
		// Returns the square root of a fixed-point value in fixed point by repeating next = (value
		// / guess + guess) / 2 until two guesses differ by less than 5 units, 0.0005. For 25.0
		// (250000) the guesses go 25.0, 13.0, about 7.46, and on down to 5.0. Zero returns 0 and
		// negatives return -1.
		long guess = value;
		if(value == 0) {
			return 0;
		}

		if(value < 0) {
			return -1;
		}

		do {
			long next = MapRenderer.fixedDiv(MapRenderer.fixedDiv(value, guess)+guess, MapRenderer.toFixed(2));
			if(5 > Math.abs(guess-next)) {
				return next;
			}

			guess = next;
		}
		while(true);
	}

	// Compares the slope from (ax, ay) to (px, py) with the slope of the edge from (ax, ay) to (bx, by)
	public static int edgeSide(long px, long py, long ax, long ay, long bx, long by) {
		// Returns 1 when the slope from a to p is less than the slope of edge a to b, 0 when equal
		// and -1 when greater; both branches on the sign of edgeSlope give this order, a flat edge
		// always gives 1, and p at either endpoint gives 0. When a dx is 0, its slope is the dy
		// itself. For cell (0, 0), the down edge from (0, 0) to (11, 11) has slope 10000 and p
		// (10, 2) has slope 2000, so the result is 1.
		int side = 0;
		if(!(px == ax && py == ay) && !(px == bx && py == by)) {
			long slope = 0 == px-ax?py-ay:MapRenderer.fixedDiv(py-ay, px-ax);
			long edgeSlope = 0 == bx-ax?by-ay:MapRenderer.fixedDiv(by-ay, bx-ax);
			if(0 < edgeSlope) {
				side = slope >= edgeSlope ? slope == edgeSlope ? 0 : -1 : 1;
			}
			else {
				if(0 <= edgeSlope) {
					side = 1;
				}
				else {
					side = slope <= edgeSlope ? slope == edgeSlope ? 0 : 1 : -1;
				}
			}
		}
		return side;
	}

	// Fixed-point helpers: values are scaled by 10000
	public static long fixedDiv(long a, long b) {
		// A zero divisor gives 0 instead of throwing. a is scaled by 10000 before dividing to keep
		// four decimals: fixedDiv(30000, 20000) is 1.5, stored as 15000.
		return b == 0 ? 0 : a*10000/b;
	}

	public static long toFixed(long value) {
		return value*10000;
	}

	public static int fixedToInt(long value) {
		// Division truncates toward zero, so -1.5 (-15000) becomes -1, not -2.
		return (int)(value/10000);
	}

	public static long fixedMul(long a, long b) {
		// Multiplies before dividing, so the raw product must fit in a long: 1.5 times 2.0 is
		// 15000 * 20000 / 10000 = 30000, that is 3.0.
		return a*b/10000;
	}

	/**
	 * Brings any int angle into 0..359: -30 gives 330 and 725 gives 5.
	 */
	public static int normalizeAngle(int angle) {
		int normalized = angle%360;
		if(0 > normalized) {
			normalized += 360;
		}
		return normalized;
	}

	/**
	 * Reads angleTable with quadrant symmetry: 0..89 reads table[d], 90..179 reads table[180 - d],
	 * 180..269 gives -table[d - 180], and 270..359 gives -table[360 - d]. The table needs entries
	 * 0 to 90. Without a table the result is 0.
	 */
	public static long cosFixed(int angle) {
		if(GameCanvas.angleTable == null) {
			return toFixed(0);
		}

		int degrees = MapRenderer.normalizeAngle(angle);
		if(degrees - 270 >= 0) {
			return -GameCanvas.angleTable[90-(degrees-270)];
		}

		if(degrees-180 >= 0) {
			return -GameCanvas.angleTable[degrees-180];
		}

		if(degrees-90 >= 0) {
			return GameCanvas.angleTable[90-(degrees-90)];
		}

		return GameCanvas.angleTable[degrees];
	}

	/**
	 * Shifts the quadrants by 90 from cosFixed: 0..89 reads table[90 - d], 90..179 gives -table[d
	 * - 90], 180..269 gives -table[270 - d], and 270..359 reads table[d - 270]. Without a table
	 * the result is 1.0 (10000).
	 */
	public static long sinFixed(int angle) {
		if(null == GameCanvas.angleTable) {
			return MapRenderer.toFixed(1);
		}

		int degrees = MapRenderer.normalizeAngle(angle);
		if(degrees-270 >= 0) {
			return GameCanvas.angleTable[degrees-270];
		}

		if(degrees-180 >= 0) {
			return -GameCanvas.angleTable[90-(degrees-180)];
		}

		if(degrees-90 >= 0) {
			return -GameCanvas.angleTable[degrees-90];
		}

		return GameCanvas.angleTable[90-degrees];
	}

	/**
	 * Clamps the input to -1.0..1.0, then returns the first d in 0..89 with table[d] <= |value| <
	 * table[d + 1], carrying the input's sign, so values between entries round down to the lower
	 * angle. Exactly table[90] gives 90 or -90, and a value matched by no entry gives 0. The
	 * search expects an ascending, non-null angleTable, since this method has no null check.
	 */
	public static int angleFromSine(long value) {
		long clamped = -10000 <= value ? 10000 >= value?value:MapRenderer.toFixed(1):MapRenderer.toFixed(-1);

		long magnitude = Math.abs(clamped);
		int degrees;
		for(degrees = 0; degrees < 90; ++degrees) {
			if(GameCanvas.angleTable[degrees] <= magnitude && GameCanvas.angleTable[degrees+1] > magnitude) {
				if(0 > clamped) {
					return -degrees;
				}

				return degrees;
			}
		}

		if(GameCanvas.angleTable[degrees] == magnitude) {
			if(0 > clamped) {
				return -degrees;
			}

			return degrees;
		}

		return 0;
	}

	public static short signum(int value) {
		short sign = value > 0?((short)1):value < 0?((short)-1):((short)0);
		return sign;
	}

	/**
	 * Raises scroll to 0, then lowers it so scroll plus screen size stays within the map's pixel
	 * size. With mapWidth 20 (240 pixels) and screenWidth 176, scrollX is capped at 64 pixels.
	 * Because the upper clamp runs last, a map smaller than the screen ends with a negative
	 * scroll.
	 */
	public static void clampCamera() {
		GameCanvas.scrollX = GameCanvas.scrollX<0?0:GameCanvas.scrollX;
		GameCanvas.scrollY = GameCanvas.scrollY<0?0:GameCanvas.scrollY;
		GameCanvas.scrollX = MapRenderer.fixedToInt(GameCanvas.scrollX+MapRenderer.toFixed(GameCanvas.screenWidth)) > GameCanvas.mapWidth*12? MapRenderer.toFixed(GameCanvas.mapWidth*12-GameCanvas.screenWidth):GameCanvas.scrollX;
		GameCanvas.scrollY = MapRenderer.fixedToInt(GameCanvas.scrollY+MapRenderer.toFixed(GameCanvas.screenHeight)) > GameCanvas.mapHeight*12? MapRenderer.toFixed(GameCanvas.mapHeight*12-GameCanvas.screenHeight):GameCanvas.scrollY;
	}

	// Grows the dirty rectangle to cover the given area, clipped to the buffer
	public static void markDirtyRect(int x1, int y1, int x2, int y2) {
		// x2 and y2 are a second corner, not a width and height. Incoming x is in view space and
		// is shifted by sideMargin into buffer space.
		x1 += GameCanvas.sideMargin;
		x2 += GameCanvas.sideMargin;
		int left = GameCanvas.clipX;
		int top = GameCanvas.clipY;
		int right = GameCanvas.clipX+GameCanvas.clipW;
		int bottom = GameCanvas.clipY+GameCanvas.clipH;
		// A clip of -1, -1, 0, 0 marks an empty dirty rectangle, so the new area replaces it
		// instead of being merged with it.
		if(GameCanvas.clipX == -1 && GameCanvas.clipY == -1 && GameCanvas.clipW == 0 && GameCanvas.clipH == 0) {
			left = Math.min(x1, x2);
			top = Math.min(y1, y2);
			right = Math.max(x1, x2);
			bottom = Math.max(y1, y2);
		}
		else {
			// A stored width or height may be negative, so the old corners are put in order before
			// the union.
			int swapY;
			int swapX;
			if(left > right) {
				swapX = left;
				left = right;
				right = swapX;
			}

			if(top > bottom) {
				swapY = top;
				top = bottom;
				bottom = swapY;
			}

			// With sideMargin 0, an existing clip at (10, 10) sized 20 by 20 and a new area from
			// (0, 0) to (5, 5) give a clip at (0, 0) sized 30 by 30.
			left = Math.min(left, Math.min(x1, x2));
			top = Math.min(top, Math.min(y1, y2));
			right = Math.max(right, Math.max(x1, x2));
			bottom = Math.max(bottom, Math.max(y1, y2));
		}

		// x is clamped to 0..bufferWidth and y to 0..screenHeight, so an area wholly off the
		// buffer collapses to zero width or height.
		if(left < 0) {
			left = 0;
		}

		if(left > GameCanvas.bufferWidth) {
			left = GameCanvas.bufferWidth;
		}

		if(top < 0) {
			top = 0;
		}

		if(top > GameCanvas.screenHeight) {
			top = GameCanvas.screenHeight;
		}

		if(right < 0) {
			right = 0;
		}

		if(right > GameCanvas.bufferWidth) {
			right = GameCanvas.bufferWidth;
		}

		if(bottom < 0) {
			bottom = 0;
		}

		if(bottom > GameCanvas.screenHeight) {
			bottom = GameCanvas.screenHeight;
		}

		GameCanvas.clipX = left;
		GameCanvas.clipY = top;
		GameCanvas.clipW = right-left;
		GameCanvas.clipH = bottom-top;
		// Only a non-empty area requests a repaint; the clip fields are updated either way.
		if(GameCanvas.clipW*GameCanvas.clipH > 0) {
			GameCanvas.repaintRequested = true;
		}
	}

	/**
	 * Counts decimal digits by repeated division: 1234 gives 4 and 0 gives 1, while any negative
	 * value gives 0 because the loop needs a value of at least 1.
	 */
	public static int digitCount(int value) {
		if(value == 0) {
			return 1;
		}

		int remaining = value;
		int count = 0;
		while(remaining >= 1) {
			remaining /= 10;
			++count;
		}

		return count;
	}

	public static Image loadImage(String path) {
		Image image;
		// imageLoadTried is set before the load is attempted, so it stays set even when null is
		// returned for a missing or unreadable image.
		GameCanvas.imageLoadTried = true;
		try
		{
			image = Image.createImage(path);
		}
		catch(Exception ex) {
			return null;
		}
		return image;
	}

	/**
	 * Adds points to careerPoints, pointsAwarded and sessionPoints, moves experience, and starts a
	 * points popup. before and after compare the hundreds of experience with the points added
	 * once, while experience itself moves by twice the points.
	 */
	public static void addScore(int points) {
		int hundred = 100;
		int before = GameCanvas.experience/hundred;
		int after = (GameCanvas.experience+points)/hundred;
		GameCanvas.careerPoints += points;
		GameCanvas.pointsAwarded += points;
		GameCanvas.sessionPoints += points;
		// If the points drop experience below a hundred boundary, it is rounded down to that
		// hundred; otherwise experience rises by twice the points. For example, 250 - 60 gives 200,
		// while 90 + 20 gives 130 and sets newSkillPoint, because (90 + 20) / 100 crosses from 0 to 1.
		// Below 100 the division cannot show the drop, so a result under 0 is rounded up to 0.
		GameCanvas.experience = before > after || GameCanvas.experience+2*points < 0?GameCanvas.experience/hundred*hundred:GameCanvas.experience+2*points;
		if(after > before) {
			GameCanvas.newSkillPoint = true;
		}

		// popupPoints is a short, so amounts outside -32768..32767 wrap in the popup. Resetting
		// popupFrames to 0 restarts the popup.
		GameCanvas.popupPoints = ((short)points);
		GameCanvas.popupFrames = 0;
		GameCanvas.pointsPopup = true;
		// The full-view invalidate is skipped while the meter runs or Ball2 moves, the two
		// conditions isBusy checks.
		if(!MapRenderer.isBusy()) {
			MapRenderer.invalidateView();
		}
	}

	/**
	 * True only while isBusy holds and screenId is 22.
	 */
	public static boolean isActiveLevel() {
		return (Ball3.meterRunning || Ball2.moving) && 22 == GameCanvas.screenId;
	}

	public static boolean isBusy() {
		return Ball3.meterRunning || Ball2.moving;
	}

	/**
	 * Returns the meter and spin fields of Ball3 and the Ball2 state to their starting values;
	 * 10000 in speedScale and friction is 1.0 in fixed point. meterSpeed is recomputed from
	 * currentClub, so currentClub and autoClub must be set before this call.
	 */
	public static void resetState() {
		Ball3.meterRunning = false;
		Ball3.accuracyPhase = false;
		Ball3.holed = false;
		Ball3.meterValue = 0;
		Ball3.meterRaw = 0;
		Ball3.meterSpeed = computeMeterSpeed(GameCanvas.currentClub);
		Ball3.spin = 0;
		Ball3.speedScale = 10000;
		Ball3.height = 0;
		Ball3.angle = 0;
		Ball3.friction = 10000;
		Ball2.moving = false;
		Ball2.active = false;
		Ball2.stage = 1;
		Ball2.power = 0;
		Ball2.speedScale = 10000;
		Ball2.sampleIndex = 0;
	}

	public static int computeMeterSpeed(int club) {
		int speed = 280;
		if(club != GameCanvas.autoClub) {
			// Each club below autoClub adds 50, e.g. autoClub 3 and club 1 give 380. Any club above
			// autoClub gives 180.
			speed = 280+(GameCanvas.autoClub-club)*50;
			if(club-GameCanvas.autoClub > 0) {
				speed = 180;
			}
		}
		if(speed < 100) {
			speed = 100;
		}

		return speed;
	}

	/**
	 * Reads a count byte, then for each string a length byte and that many bytes decoded with the
	 * platform default charset. Counts and lengths run 0..255; at the end of the stream read
	 * returns -1 and the array allocation throws.
	 */
	public static String[] readStringArray(ByteArrayInputStream stream) {
		String[] strings = new String[stream.read()];
		int i;
		for(i = 0; i < strings.length; ++i) {
			int length = stream.read();
			byte[] bytes = new byte[length];
			// read may return fewer bytes than length near the end of the stream; the rest of the
			// array stays 0.
			stream.read(bytes, 0, length);
			strings[i] = new String(bytes);
		}

		return strings;
	}

	/**
	 * Each value is two bytes, low byte first; Java evaluates the left read first, so bytes 0x34,
	 * 0x12 give 0x1234. Values from 0x8000 up become negative shorts.
	 */
	public static short[] readShortArray(ByteArrayInputStream stream) {
		short[] values = new short[stream.read()];
		int i;
		for(i = 0; i < values.length; ++i) {
			values[i] = ((short)((stream.read()&255)|(stream.read()&255)<<8));
		}

		return values;
	}

	/**
	 * Uses the same two-byte little-endian layout as readShortArray but keeps the value in an int,
	 * so results stay in 0..65535.
	 */
	public static int[] readIntArray(ByteArrayInputStream stream) {
		int[] values = new int[stream.read()];
		int i;
		for(i = 0; i < values.length; ++i) {
			byte[] bytes = new byte[2];
			stream.read(bytes, 0, bytes.length);
			values[i] = bytes[0]&255|(bytes[1]&255)<<8;
		}

		return values;
	}

	/**
	 * Reads a row-count byte and a column-count byte, then rows times columns single bytes in
	 * row-major order. Each byte is sign-extended, so 0xFF becomes -1 and values run -128..127.
	 */
	public static short[][] readShortMatrix(ByteArrayInputStream stream) {
		int i = stream.read();
		int j = stream.read();
		short[][] values = new short[i][j];
		for(i = 0; i < values.length; ++i) {
			for(j = 0; j < values[i].length; ++j) {
				values[i][j] = ((short)((byte)(stream.read()&255)));
			}
		}

		return values;
	}

	/**
	 * Same layout as readShortMatrix, with each byte stored unchanged.
	 */
	public static byte[][] readByteMatrix(ByteArrayInputStream stream) {
		int i = stream.read();
		int j = stream.read();
		byte[][] values = new byte[i][j];

		for(i = 0; i < values.length; ++i) {
			for(j = 0; j < values[i].length; ++j) {
				values[i][j] = ((byte)(stream.read()&255));
			}
		}

		return values;
	}

	/**
	 * Row-count and column-count bytes, then each string as a length byte followed by its bytes,
	 * row by row.
	 */
	public static String[][] readStringMatrix(ByteArrayInputStream stream) {
		int i = stream.read();
		int j = stream.read();
		String[][] values = new String[i][j];

		for(i = 0; i < values.length; ++i) {
			for(j = 0; j < values[i].length; ++j) {
				int length = stream.read();
				byte[] bytes = new byte[length];
				stream.read(bytes, 0, length);
				values[i][j] = new String(bytes);
			}
		}

		return values;
	}

	/**
	 * Each cell is three bytes, low byte first, giving unsigned values 0..16777215: bytes 0x01,
	 * 0x02, 0x03 give 0x030201.
	 */
	public static int[][] readIntMatrix(ByteArrayInputStream stream) {
		int i = stream.read();
		int j = stream.read();
		int[][] values = new int[i][j];

		for(i = 0; i < values.length; ++i) {
			for(j = 0; j < values[i].length; ++j) {
				byte[] bytes = new byte[3];
				stream.read(bytes, 0, bytes.length);
				values[i][j] = bytes[0]&255|(bytes[1]&255)<<8|(bytes[2]&255)<<16;
			}
		}

		return values;
	}

	public static void collectGarbage() {
		// System.gc only requests a collection; loadMap calls this both before reading the map
		// file and after the scan.
		System.gc();
	}

	/** Drops the images released by the reload and makes the next paint redraw everything. */
	public static void flushCache() {
		GameCanvas.fullRedraw = true;
		collectGarbage();
	}

	/** Forgets the pending key press and the held key. */
	public static void resetKeys() {
		GameCanvas.pendingKey = -100;
		GameCanvas.heldKey = -100;
	}
}
