/**
 * Holds an integer point in three axes and turns it a quarter turn about one axis in place. Each
 * rotate method passes the two coordinates off that axis to rotatePair, which returns them turned
 * in a temporary two-coordinate Vector3. The Raw variants store that pair as is; the others add 1
 * to one coordinate, which one depending on axis and direction. Both kinds are undone by the
 * opposite turn on the same axis.
 */
public final class Vector3 {

	public int xPos;

	public int yPos;

	public int zPos;

	/**
	 * zPos stays 0.
	 */
	public Vector3( int x, int y ) {
		this.xPos = x;
		this.yPos = y;
	}

	public Vector3( int x, int y, int z ) {
		this.xPos = x;
		this.yPos = y;
		this.zPos = z;
	}

	public final Vector3 copy() {
		return new Vector3( this.xPos, this.yPos, this.zPos );
	}
	
	/** Turns the pair (a, b) by a quarter turn in the given direction. */
	private Vector3 rotatePair( int a, int b, boolean clockwise ) {
		return clockwise ? new Vector3( b, -a )
			: new Vector3( -b, a );
	}

	/**
	 * Clockwise maps (y, z) = (1, 2) to (2, 0); counterclockwise then returns (1, 2).
	 */
	public final void rotateX( boolean clockwise ) {
		Vector3 p = rotatePair( this.yPos, this.zPos, clockwise );
		if ( clockwise ) {
			this.yPos = p.xPos;
			this.zPos = p.yPos + 1;
		} else {
			this.yPos = p.xPos + 1;
			this.zPos = p.yPos;
		}
	}
	
	public final void rotateY( boolean clockwise ) {
		Vector3 p = rotatePair( this.xPos, this.zPos, clockwise );
		if ( clockwise ) {
			this.xPos = p.xPos - 1;
			this.zPos = p.yPos;
		} else {
			this.xPos = p.xPos;
			this.zPos = p.yPos + 1;
		}
	}	

	public final void rotateZ( boolean clockwise ) {
		Vector3 p = rotatePair( this.xPos, this.yPos, clockwise );
		if ( clockwise ) {
			this.xPos = p.xPos - 1;
			this.yPos = p.yPos;
		} else {
			this.xPos = p.xPos;
			this.yPos = p.yPos + 1;
		}
	}
	
	public final void rotateXRaw( boolean clockwise ) {
		Vector3 p = rotatePair( this.yPos, this.zPos, clockwise );
			this.yPos = p.xPos;
			this.zPos = p.yPos;
	}
	
	public final void rotateYRaw( boolean clockwise ) {
		Vector3 p = rotatePair( this.xPos, this.zPos, clockwise );
			this.xPos = p.xPos;
			this.zPos = p.yPos;
	}	

	public final void rotateZRaw( boolean clockwise ) {
		Vector3 p = rotatePair( this.xPos, this.yPos, clockwise );
			this.xPos = p.xPos;
			this.yPos = p.yPos;
	}
	
} // class Vector3
