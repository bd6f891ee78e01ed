package elements;

/**
 * Class PositionedElement stores its absolute position (x,y)
 *
 */
public abstract class PositionedElement {
    
    public int x = 0;
    public int y = 0;
    
	boolean visible = true;

	// Only validates the given coordinates; the position itself is not stored here.
	PositionedElement(int x,int y ) {
        checkNonNegativeX(x);
        checkNonNegativeY(y);
    }

    /**
     * Sets the position of this element.
     * @param x the new x position for this element.
     * @param y the new y position for this element.
     */
    public final void setPosition( int x, int y ) {
        // Unlike the constructor, this does no check; negative coordinates are stored as given.
        this.x = x;
        this.y = y;
    }
    
    /**
     * Translates this element by the given offsets.
     */
    public final void translate( int dx, int dy ) {
        // The result may be negative; nothing checks it.
        this.x += dx;
        this.y += dy;
    }
    final void checkNonNegativeX( int x ) {
        if ( x < 0 ) throw new IllegalArgumentException();
    }
    final void checkNonNegativeY( int y ) {
        if ( y < 0 ) throw new IllegalArgumentException();
    }

}
