/*
 * Holds one falling 3D piece: its unit blocks, which are tested against and written into the board
 * grid of LayerPuzzleCanvas, and a wireframe of points and edges used only for drawing. The
 * constructor builds a shape from the packed table, places it at its spawn offset and flags game
 * over when that spot is already filled. Moves and rotations first compute a candidate offset or a
 * rotated copy of the blocks, test it with checkCollision, and commit only when it fits, with
 * rotations pushed back inside the board by kick. Board cells are addressed as block plus offset,
 * minus one in y and z.
 */
import javax.microedition.lcdui.Graphics;

public final class Piece {
	/**
	 * Piece position, added to every block and point. In the full bounds test, block x must stay
	 * in 0..cellsX-1, y in 1..cellsY and z in 1..cellsZ.
	 */
	int offsetX;
	int offsetY;
	int offsetZ;
	/**
	 * Wireframe vertices relative to the offset; they are rotated only together with an accepted
	 * block rotation.
	 */
	Vector3[] points;
	/**
	 * Each edge keeps two indices into points in xPos and yPos; zPos is not read.
	 */
	Vector3[] edges;
	/**
	 * Unit cells of the shape relative to the offset; these, not the wireframe, decide collisions
	 * and what is written to the board.
	 */
	Vector3[] blocks;
	public int color;
	public static int whiteColor = 0xffffff;
	public static int redColor = 0xff0000;
	// Per shape: point count, edge count, block count, then the points (x, y, z),
	// the edges (two point indices) and the blocks (x, y, z).
	public static byte[] shapeData;
	/**
	 * Start index in shapeData of each shape's record, indexed by shape - 1. A record takes 3 + 3
	 * * points + 2 * edges + 3 * blocks bytes, so each entry is the previous one plus that size.
	 */
	public static short[] shapeStarts;

	/**
	 * shape is 1-based and must lie in 1..16, the number of shapeStarts entries; other values
	 * index outside the arrays and throw.
	 */
	public Piece(int shape) {
		color = whiteColor;
		offsetX = 0;
		offsetY = 0;
		offsetZ = 1;

		int pointCount = shapeData[shapeStarts[shape - 1]];
		int edgeCount = shapeData[shapeStarts[shape - 1] + 1];
		int blockCount = shapeData[shapeStarts[shape - 1] + 2];
		this.points = new Vector3[pointCount];
		this.edges = new Vector3[edgeCount];
		this.blocks = new Vector3[blockCount];

		// Starts on the block-count byte; every read pre-increments, so the first point coordinate
		// comes from start + 3 and points, edges and blocks are read back to back.
		int dataPos = shapeStarts[shape - 1] + 2;

		int i;
		for (i = 0; i < pointCount; ++i) {
			this.points[i] = new Vector3(shapeData[++dataPos], shapeData[++dataPos], shapeData[++dataPos]);
		}

		for (i = 0; i < edgeCount; ++i) {
			this.edges[i] = new Vector3(shapeData[++dataPos], shapeData[++dataPos]);
		}

		for (i = 0; i < blockCount; ++i) {
			this.blocks[i] = new Vector3(shapeData[++dataPos], shapeData[++dataPos], shapeData[++dataPos]);
		}

		// Spawn offset and speedBonus per shape. For shapes 1 to 3 the y offset is cellsY - shape
		// + 1; for example, shape 3 with cellsY 6 spawns at y 4.
		switch (shape) {
		case 1:
			this.speedBonus = LayerPuzzleCanvas.boardLayers + 0;
			this.setOffset(0, LayerPuzzleCanvas.cellsY - shape + 1, 1);
			break;
		case 2:
			this.speedBonus = LayerPuzzleCanvas.boardLayers + 1;
			this.setOffset(0, LayerPuzzleCanvas.cellsY - shape + 1, 1);
			break;
		case 3:
			this.speedBonus = LayerPuzzleCanvas.boardLayers + 2;
			this.setOffset(0, LayerPuzzleCanvas.cellsY - shape + 1, 1);
			break;
		case 4:
			this.speedBonus = LayerPuzzleCanvas.boardLayers + 2;
			this.setOffset(1, LayerPuzzleCanvas.cellsY - 1, 1);
			break;
		case 5:
			this.speedBonus = LayerPuzzleCanvas.boardLayers + 3;
			this.setOffset(1, LayerPuzzleCanvas.cellsY - 1, 1);
			break;
		case 6:
			this.setOffset(1, LayerPuzzleCanvas.cellsY - 1, 1);
			this.speedBonus = LayerPuzzleCanvas.boardLayers + 3;
			break;
		case 7:
			this.setOffset(1, LayerPuzzleCanvas.cellsY - 1, 1);
			this.speedBonus = LayerPuzzleCanvas.boardLayers + 3;
			break;
		case 8:
			this.setOffset(1, LayerPuzzleCanvas.cellsY - 1, 1);
			this.speedBonus = LayerPuzzleCanvas.boardLayers + 3;
			break;
		case 9:
			this.speedBonus = LayerPuzzleCanvas.boardLayers + 4;
			this.setOffset(0, LayerPuzzleCanvas.cellsY - 3 + 1, 1);
			break;
		case 10:
			this.speedBonus = LayerPuzzleCanvas.boardLayers + 5;
			this.setOffset(1, LayerPuzzleCanvas.cellsY - 1, 1);
			break;
		case 11:
			this.setOffset(1, LayerPuzzleCanvas.cellsY - 1, 1);
			this.speedBonus = LayerPuzzleCanvas.boardLayers + 5;
			break;
		case 12:
			this.setOffset(1, LayerPuzzleCanvas.cellsY - 1, 1);
			this.speedBonus = LayerPuzzleCanvas.boardLayers + 5;
			break;
		case 13:
			this.setOffset(1, LayerPuzzleCanvas.cellsY - 1, 1);
			this.speedBonus = LayerPuzzleCanvas.boardLayers + 7;
			break;
		case 14:
			this.setOffset(1, LayerPuzzleCanvas.cellsY - 2, 1);
			this.speedBonus = LayerPuzzleCanvas.boardLayers + 8;
			break;
		case 15:
			this.speedBonus = LayerPuzzleCanvas.boardLayers + 6;
			this.setOffset(1, LayerPuzzleCanvas.cellsY - 1, 1);
			break;
		case 16:
			this.setOffset(1, LayerPuzzleCanvas.cellsY - 1, 1);
			this.speedBonus = LayerPuzzleCanvas.boardLayers + 8;
		}

		// A piece that spawns over a filled cell ends the game; the piece is still fully built.
		for (i = 0; i < this.blocks.length; ++i) {
			if (LayerPuzzleCanvas.getCell(this.blocks[i].xPos + this.offsetX, this.blocks[i].yPos + this.offsetY - 1, this.blocks[i].zPos + this.offsetZ - 1)) {
				LayerPuzzleCanvas.gameOver = true;
			}
		}

		this.color = whiteColor;
	}

	protected final void setOffset(int x, int y, int z) {
		this.offsetX = x;
		this.offsetY = y;
		this.offsetZ = z;
	}

	/**
	 * Writes true into every board cell the blocks cover, using the same minus-one y and z shift
	 * as the collision test.
	 */
	public final void erase() {
		for (int i = 0; i < this.blocks.length; ++i) {
			LayerPuzzleCanvas.setCell(this.blocks[i].xPos + this.offsetX, this.blocks[i].yPos + this.offsetY - 1, this.blocks[i].zPos + this.offsetZ - 1, true);
		}

	}

	/**
	 * Largest board z index among the blocks; it starts at 0, so blocks at index 0 or below report
	 * 0.
	 */
	public final int getBottom() {
		int bottom = 0;

		for (int i = 0; i < this.blocks.length; ++i) {
			int z;
			if ((z = this.blocks[i].zPos + this.offsetZ - 1) > bottom) {
				bottom = z;
			}
		}

		return bottom;
	}

	// Returns 0 when the blocks fit, 3 when they hit a filled cell, the mode when they leave
	// the board in the moved direction, and for mode 3 an out-of-bounds code whose tens
	// digit is the axis (1 = y, 2 = x, 3 = z), whose sign is the side and whose units the overshoot.
	private synchronized int checkCollision(Vector3[] blocks, int mode, int targetX, int targetY, int targetZ) {
		int i;
		// Each directional case checks only the wall in front of the move; mode -4 and any
		// unlisted mode go straight to the filled-cell test.
		switch (mode) {
		case -2:
			for (i = 0; i < blocks.length; ++i) {
				if (blocks[i].xPos + targetX == -1) {
					return mode;
				}
			}
			break;
		case -1:
			for (i = 0; i < blocks.length; ++i) {
				if (blocks[i].yPos + targetY == 0) {
					return mode;
				}
			}
			break;
		case 1:
			for (i = 0; i < blocks.length; ++i) {
				if (blocks[i].yPos + targetY > LayerPuzzleCanvas.cellsY) {
					return mode;
				}
			}
			break;
		case 2:
			for (i = 0; i < blocks.length; ++i) {
				if (blocks[i].xPos + targetX >= LayerPuzzleCanvas.cellsX) {
					return mode;
				}
			}
			break;
		// For example, a block at y 0 gives -11, y -1 gives -12, x equal to cellsX gives 21 and z
		// equal to cellsZ + 1 gives 31. A new negative code replaces the current one when it is
		// lower, a positive one when it is higher.
		case 3:
			int kick = 0;

			for (i = 0; i < blocks.length; ++i) {
				int y;
				if ((y = blocks[i].yPos + targetY) <= 0 && y - 10 - 1 < kick) {
					kick = y - 10 - 1;
				}

				if (y > LayerPuzzleCanvas.cellsY && 10 + (y - LayerPuzzleCanvas.cellsY) > kick) {
					kick = 10 + (y - LayerPuzzleCanvas.cellsY);
				}

				int x;
				if ((x = blocks[i].xPos + targetX) < 0 && x - 20 < kick) {
					kick = x - 20;
				}

				if (x >= LayerPuzzleCanvas.cellsX && (1 + 20 + (x - LayerPuzzleCanvas.cellsX)) > kick) {
					kick = 1 + 20 + (x - LayerPuzzleCanvas.cellsX);
				}

				int z;
				if ((z = blocks[i].zPos + targetZ) > LayerPuzzleCanvas.cellsZ && (30 + (z - LayerPuzzleCanvas.cellsZ)) > kick) {
					kick = 30 + (z - LayerPuzzleCanvas.cellsZ);
				}

				if (z <= 0 && z - 30 - 1 < kick) {
					kick = z - 30 - 1;
				}
			}

			if (kick != 0) {
				return kick;
			}
			break;
		case 4:
			for (i = 0; i < blocks.length; ++i) {
				if (blocks[i].zPos + targetZ > LayerPuzzleCanvas.cellsZ) {
					return mode;
				}
			}
			break;
		default:
			break;
		}

		// Reached when no bounds case returned; each board index is block plus target, minus one
		// in y and z.
		for (i = 0; i < blocks.length; ++i) {
			if (LayerPuzzleCanvas.getCell(blocks[i].xPos + targetX, blocks[i].yPos + targetY - 1, blocks[i].zPos + targetZ - 1)) {
				return 3;
			}
		}

		return 0;
	}

	public final boolean tryMove(int mode, int amount) {
		return this.moveBlocks(this.blocks, mode, amount, false);
	}

	public final boolean tryMoveFlag(int mode, int amount, boolean keepDepth) {
		return this.moveBlocks(this.blocks, mode, amount, keepDepth);
	}

	public final boolean tryMoveBlocks(Vector3[] blocks, int mode, int amount) {
		return this.moveBlocks(blocks, mode, amount, false);
	}

	/**
	 * Works from the current offset even when blocks is a rotated candidate, which lets kick reuse
	 * it. With keepDepth the z step is still tested but only x and y are stored; for example, mode
	 * 4 amount 1 tests offsetZ + 1 and, if free, leaves offsetZ unchanged.
	 */
	public final synchronized boolean moveBlocks(Vector3[] blocks, int mode, int amount, boolean keepDepth) {
		int newX = this.offsetX;
		int newY = this.offsetY;
		int newZ = this.offsetZ;
		// Mode 3 and unknown modes leave the target at the current offset, so only the check runs.
		switch (mode) {
		case -4:
			newZ -= amount;
			break;
		case -1:
			newY -= amount;
			break;
		case -2:
			newX -= amount;
			break;
		case 1:
			newY += amount;
			break;
		case 2:
			newX += amount;
			break;
		case 4:
			newZ += amount;
		}

		// Any nonzero result, whether a bounds mode, 3 or a kick code, rejects the whole move and
		// leaves the offset untouched.
		if (this.checkCollision(blocks, mode, newX, newY, newZ) != 0) {
			return false;
		} else {
			this.offsetX = newX;
			this.offsetY = newY;
			if (!keepDepth) {
				this.offsetZ = newZ;
			}

			return true;
		}
	}

	// Pushes rotated blocks back inside the board; false when they cannot be placed.
	private boolean kick(Vector3[] blocks) {
		int code;
		// Each code becomes a move back across the wall it broke, by its overshoot: -11 (y at 0)
		// becomes mode 1 by 1 to y 1, 21 (x at cellsX) becomes mode -2 by 1, and -32 (z at -1)
		// becomes mode 4 by 2 to z 1. After the shift, only the wall in the move direction, if
		// any, and filled cells are tested again. The offset changes only when the shift succeeds,
		// and the rotation is then committed.
		switch (code = this.checkCollision(blocks, 3, this.offsetX, this.offsetY, this.offsetZ)) {
		case -32:
		case -31:
			if (!this.tryMoveBlocks(blocks, 4, -(code + 30))) {
				return false;
			}
			break;
		case -22:
		case -21:
			if (!this.tryMoveBlocks(blocks, 2, -(code + 20))) {
				return false;
			}
			break;
		case -12:
		case -11:
			if (!this.tryMoveBlocks(blocks, 1, -(code + 10))) {
				return false;
			}
			break;
		// 3 means a filled cell with every block in bounds; no shift is tried.
		case 3:
			return false;
		case 11:
		case 12:
			if (!this.tryMoveBlocks(blocks, -1, code - 10)) {
				return false;
			}
			break;
		case 21:
		case 22:
			if (!this.tryMoveBlocks(blocks, -2, code - 20)) {
				return false;
			}
			break;
		case 31:
		case 32:
			if (!this.tryMoveBlocks(blocks, -4, code - 30)) {
				return false;
			}
		}

		// Also reached with code 0, when the rotated blocks already fit.
		return true;
	}

	/**
	 * Rotates copies, so a rejected rotation leaves blocks untouched; the wireframe turns only
	 * after kick accepts, keeping the outline aligned with the blocks. rotateY and rotateZ follow
	 * the same steps about their own axes.
	 */
	public final synchronized void rotateX(boolean clockwise) {
		Vector3[] blocks = new Vector3[this.blocks.length];

		int i;
		for (i = 0; i < this.blocks.length; ++i) {
			blocks[i] = this.blocks[i].copy();
		}

		for (i = 0; i < blocks.length; ++i) {
			blocks[i].rotateX(clockwise);
		}

		if (this.kick(blocks)) {
			this.blocks = blocks;

			for (i = 0; i < this.points.length; ++i) {
				this.points[i].rotateXRaw(clockwise);
			}

		}
	}

	public final synchronized void rotateY(boolean clockwise) {
		Vector3[] blocks = new Vector3[this.blocks.length];

		int i;
		for (i = 0; i < this.blocks.length; ++i) {
			blocks[i] = this.blocks[i].copy();
		}

		for (i = 0; i < blocks.length; ++i) {
			blocks[i].rotateY(clockwise);
		}

		if (this.kick(blocks)) {
			this.blocks = blocks;

			for (i = 0; i < this.points.length; ++i) {
				this.points[i].rotateYRaw(clockwise);
			}

		}
	}

	public final synchronized void rotateZ(boolean clockwise) {
		Vector3[] blocks = new Vector3[this.blocks.length];

		int i;
		for (i = 0; i < this.blocks.length; ++i) {
			blocks[i] = this.blocks[i].copy();
		}

		for (i = 0; i < blocks.length; ++i) {
			blocks[i].rotateZ(clockwise);
		}

		if (this.kick(blocks)) {
			this.blocks = blocks;

			for (i = 0; i < this.points.length; ++i) {
				this.points[i].rotateZRaw(clockwise);
			}

		}
	}

	/**
	 * Projects each point plus the offset, without the minus-one cell shift, through toScreenRect
	 * and draws one line per edge in the current color.
	 */
	public final void draw(Graphics graphics) {
		Vector3[] p = new Vector3[this.points.length];

		int i;
		for (i = 0; i < this.points.length; ++i) {
			p[i] = LayerPuzzleCanvas.toScreenRect(this.points[i].xPos + this.offsetX, this.points[i].yPos + this.offsetY, this.points[i].zPos + this.offsetZ);
		}

		graphics.setColor(this.color);

		Vector3 e1;
		Vector3 e2;
		for (i = 0; i < this.edges.length; ++i) {
			e1 = p[this.edges[i].xPos];
			e2 = p[this.edges[i].yPos];
			graphics.drawLine(e1.xPos, e1.yPos, e2.xPos, e2.yPos);
		}

	}

	/**
	 * Set by the constructor for each shape 1..16 as boardLayers plus a per-shape amount, so it
	 * depends on boardLayers when the piece spawns.
	 */
	int speedBonus;
	static {
		// Records laid out as the shapeData comment describes; only the constructor reads them.
		shapeData = new byte[]{8, 12, 1, 0, -1, 0, 1, -1, 0, 1, -1, -1, 0, -1, -1, 0, 0, 0, 1, 0, 0, 1, 0, -1, 0, 0, -1, 0, 1, 1, 2, 2, 3, 3, 0, 0, 4, 1, 5, 2, 6, 3, 7, 4, 5, 5, 6, 6, 7, 7, 4, 0, 0, 0, 8, 12, 2, 0, -1, 0, 1, -1, 0, 1, -1, -1, 0, -1, -1, 0, 1, 0, 1, 1, 0, 1, 1, -1, 0, 1, -1, 0, 1, 1, 2, 2, 3, 3, 0, 0, 4, 1, 5, 2, 6, 3, 7, 4, 5, 5, 6, 6, 7, 7, 4, 0, 0, 0, 0, 1, 0, 8, 12, 3, 0, -1, 0, 1, -1, 0, 1, -1, -1, 0, -1, -1, 0, 2, 0, 1, 2, 0, 1, 2, -1, 0, 2, -1, 0, 1, 1, 2, 2, 3, 3, 0, 0, 4, 1, 5, 2, 6, 3, 7, 4, 5, 5, 6, 6, 7, 7, 4, 0, 0, 0, 0, 1, 0, 0, 2, 0, 12, 18, 3, 0, 0, 0, 0, -1, 0, -1, -1, 0, -1, 1, 0, 1, 1, 0, 1, 0, 0, 0, 0, -1, 0, -1, -1, -1, -1, -1, -1, 1, -1, 1, 1, -1, 1, 0, -1, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 0, 0, 6, 1, 7, 2, 8, 3, 9, 4, 10, 5, 11, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 6, -1, 0, 0, -1, 1, 0, 0, 1, 0, 12, 18, 4, 0, 0, 0, 0, -1, 0, -1, -1, 0, -1, 1, 0, 2, 1, 0, 2, 0, 0, 0, 0, -1, 0, -1, -1, -1, -1, -1, -1, 1, -1, 2, 1, -1, 2, 0, -1, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 0, 0, 6, 1, 7, 2, 8, 3, 9, 4, 10, 5, 11, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 6, -1, 0, 0, -1, 1, 0, 0, 1, 0, 1, 1, 0, 8, 12, 4, -1, 1, 0, 1, 1, 0, 1, -1, 0, -1, -1, 0, -1, 1, -1, 1, 1, -1, 1, -1, -1, -1, -1, -1, 0, 1, 1, 2, 2, 3, 3, 0, 0, 4, 1, 5, 2, 6, 3, 7, 4, 5, 5, 6, 6, 7, 7, 4, 0, 0, 0, -1, 0, 0, -1, 1, 0, 0, 1, 0, 16, 24, 4, -1, 1, 0, -1, 0, 0, 0, 0, 0, 0, -1, 0, 1, -1, 0, 1, 0, 0, 2, 0, 0, 2, 1, 0, -1, 1, -1, -1, 0, -1, 0, 0, -1, 0, -1, -1, 1, -1, -1, 1, 0, -1, 2, 0, -1, 2, 1, -1, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 0, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 8, 0, 8, 1, 9, 2, 10, 3, 11, 4, 12, 5, 13, 6, 14, 7, 15, -1, 1, 0, 0, 1, 0, 1, 1, 0, 0, 0, 0, 16, 24, 4, -1, 1, 0, -1, 0, 0, 0, 0, 0, 0, -1, 0, 2, -1, 0, 2, 0, 0, 1, 0, 0, 1, 1, 0, -1, 1, -1, -1, 0, -1, 0, 0, -1, 0, -1, -1, 2, -1, -1, 2, 0, -1, 1, 0, -1, 1, 1, -1, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 0, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 8, 0, 8, 1, 9, 2, 10, 3, 11, 4, 12, 5, 13, 6, 14, 7, 15, -1, 1, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 8, 12, 4, 0, -2, 0, 1, -2, 0, 1, -2, -1, 0, -2, -1, 0, 2, 0, 1, 2, 0, 1, 2, -1, 0, 2, -1, 0, 1, 1, 2, 2, 3, 3, 0, 0, 4, 1, 5, 2, 6, 3, 7, 4, 5, 5, 6, 6, 7, 7, 4, 0, 0, 0, 0, 1, 0, 0, 2, 0, 0, -1, 0, 12, 18, 5, 0, 0, 0, 0, -2, 0, -1, -2, 0, -1, 1, 0, 2, 1, 0, 2, 0, 0, 0, 0, -1, 0, -2, -1, -1, -2, -1, -1, 1, -1, 2, 1, -1, 2, 0, -1, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 0, 0, 6, 1, 7, 2, 8, 3, 9, 4, 10, 5, 11, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 6, -1, 0, 0, -1, 1, 0, 0, 1, 0, 1, 1, 0, -1, -1, 0, 16, 24, 5, -1, 1, 0, -1, 0, 0, 0, 0, 0, 0, -2, 0, 1, -2, 0, 1, 0, 0, 2, 0, 0, 2, 1, 0, -1, 1, -1, -1, 0, -1, 0, 0, -1, 0, -2, -1, 1, -2, -1, 1, 0, -1, 2, 0, -1, 2, 1, -1, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 0, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 8, 0, 8, 1, 9, 2, 10, 3, 11, 4, 12, 5, 13, 6, 14, 7, 15, -1, 1, 0, 0, 1, 0, 1, 1, 0, 0, 0, 0, 0, -1, 0, 8, 12, 6, -1, 1, 0, 1, 1, 0, 1, -2, 0, -1, -2, 0, -1, 1, -1, 1, 1, -1, 1, -2, -1, -1, -2, -1, 0, 1, 1, 2, 2, 3, 3, 0, 0, 4, 1, 5, 2, 6, 3, 7, 4, 5, 5, 6, 6, 7, 7, 4, 0, 0, 0, -1, 0, 0, -1, 1, 0, 0, 1, 0, -1, -1, 0, 0, -1, 0, 16, 24, 5, -1, 1, 0, -1, 0, 0, 0, 0, 0, 0, -2, 0, 2, -2, 0, 2, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, -1, -1, 0, -1, 0, 0, -1, 0, -2, -1, 2, -2, -1, 2, -1, -1, 1, -1, -1, 1, 1, -1, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 0, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 8, 0, 8, 1, 9, 2, 10, 3, 11, 4, 12, 5, 13, 6, 14, 7, 15, -1, 1, 0, 0, 0, 0, 0, 1, 0, 1, -1, 0, 0, -1, 0, 24, 36, 5, -1, 1, 0, -1, 0, 0, 0, 0, 0, 0, -1, 0, 1, -1, 0, 1, 0, 0, 2, 0, 0, 2, 1, 0, -1, 1, -1, -1, 0, -1, 0, 0, -1, 0, -1, -1, 1, -1, -1, 1, 0, -1, 2, 0, -1, 2, 1, -1, 0, 1, 0, 1, 1, 0, 0, 1, -1, 1, 1, -1, 0, 2, 0, 1, 2, 0, 0, 2, -1, 1, 2, -1, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 16, 0, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 18, 8, 0, 8, 1, 9, 2, 10, 3, 11, 4, 12, 5, 13, 6, 14, 7, 15, 17, 7, 19, 15, 17, 19, 16, 18, 16, 20, 17, 21, 18, 22, 19, 23, 20, 21, 21, 23, 23, 22, 22, 20, -1, 1, 0, 0, 1, 0, 1, 1, 0, 0, 0, 0, 0, 2, 0, 16, 24, 5, 0, 0, 0, 0, -1, 0, -1, -1, 0, -1, 1, 0, 2, 1, 0, 2, -1, 0, 0, 0, -1, 0, -1, -1, -1, -1, -1, -1, 1, -1, 2, 1, -1, 2, -1, -1, 1, 0, 0, 1, 0, -1, 1, -1, 0, 1, -1, -1, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 12, 0, 0, 6, 1, 7, 2, 8, 3, 9, 4, 10, 5, 11, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 13, 6, 13, 15, 12, 14, 15, 11, 15, 14, 14, 5, 12, 13, -1, 0, 0, -1, 1, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0, 20, 30, 5, -1, 1, 0, -1, 0, 0, 0, 0, 0, 0, -1, 0, 2, -2, 0, 2, 0, 0, 1, 0, 0, 1, 1, 0, -1, 1, -1, -1, 0, -1, 0, 0, -1, 0, -1, -1, 2, -2, -1, 2, 0, -1, 1, 0, -1, 1, 1, -1, 1, -2, 0, 1, -2, -1, 1, -1, 0, 1, -1, -1, 0, 1, 1, 2, 2, 3, 3, 18, 4, 5, 5, 6, 6, 7, 7, 0, 8, 9, 9, 10, 10, 11, 11, 19, 12, 13, 13, 14, 14, 15, 15, 8, 0, 8, 1, 9, 2, 10, 3, 11, 4, 12, 5, 13, 6, 14, 7, 15, 18, 16, 19, 17, 18, 19, 16, 4, 16, 17, 17, 12, -1, 1, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 1, -1, 0};
		shapeStarts = new short[]{0, 54, 111, 171, 255, 342, 405, 516, 627, 690, 780, 894, 963, 1077, 1239, 1353, 1491};
	}
}
