package com.inet.chart3d.geom;

/**
 * An axis-parallel box of a 3D chart, standing for the value in one row and column of the dataset.
 * Vertices 0 to 3 go round the bottom face, vertices 4 to 7 lie above them in the same order.
 */
public class Box3D {

  private final Point3D[] vertices = new Point3D[8];

  private final int row;

  private final int column;

  /**
   * Zero until set; any int is stored, with no range check.
   */
  private int visibleSides;

  /**
   * Creates a box.
   * 
   * @param origin the bottom corner with the smallest coordinates
   * @param width the extent along x
   * @param height the extent along y
   * @param depth the extent along z
   * @param row the dataset row
   * @param column the dataset column
   */
  public Box3D( Point3D origin, double width, double height, double depth, int row, int column ) {
    this.row = row;
    this.column = column;
    // The bottom face goes round: 0 origin, 1 +x, 2 +x+z, 3 +z. E.g. origin (0,0,0), width 2,
    // depth 3 gives (0,0,0), (2,0,0), (2,0,3), (0,0,3).
    vertices[0] = origin;
    vertices[1] = origin.translateX( width );
    vertices[2] = origin.translateX( width ).translateZ( depth );
    vertices[3] = origin.translateZ( depth );
    // Top vertices repeat the bottom order lifted by height; a negative height puts them below the
    // bottom face.
    for( int i = 0; i < 4; i++ ) {
      vertices[i + 4] = vertices[i].translateY( height );
    }
  }

  /**
   * Creates a block from its corners, e.g. a piece of an area whose top follows the values.
   * 
   * @param vertices the 8 corners: 0 to 3 around the bottom, 4 to 7 above them in the same order
   * @param row the dataset row
   * @param column the dataset column
   */
  public Box3D( Point3D[] vertices, int row, int column ) {
    // Anything but exactly 8 corners is refused before any field is set.
    if( vertices.length != 8 ) {
      throw new IllegalArgumentException( "A block has 8 corners." );
    }
    // The array is copied, so later writes to the caller's array do not move the corners.
    System.arraycopy( vertices, 0, this.vertices, 0, 8 );
    this.row = row;
    this.column = column;
  }

  /**
   * @param index the vertex index, 0 to 7
   * @return the vertex
   */
  public Point3D getVertex( int index ) {
    return vertices[index];
  }

  /**
   * @return the dataset row
   */
  public int getRow() {
    return row;
  }

  /**
   * @return the dataset column
   */
  public int getColumn() {
    return column;
  }

  /**
   * @return the extent along x
   */
  public double getWidth() {
    // Width, height and depth come from vertices 0, 1, 3 and 4 only, so they fit a box whose edges
    // follow the axes.
    return vertices[1].x() - vertices[0].x();
  }

  /**
   * @return the extent along y, negative for a box that goes down
   */
  public double getHeight() {
    return vertices[4].y() - vertices[0].y();
  }

  /**
   * @return the extent along z
   */
  public double getDepth() {
    return vertices[3].z() - vertices[0].z();
  }

  /**
   * @return the center of the top face
   */
  public Point3D getTopCenter() {
    // Uses the opposite corners 4 and 6, and takes the height of vertex 4 alone; for a block with
    // an uneven top that is only the height of that corner.
    return new Point3D( ( vertices[4].x() + vertices[6].x() ) / 2, vertices[4].y(), ( vertices[4].z() + vertices[6].z() ) / 2 );
  }

  /**
   * @return the center of the bottom face
   */
  public Point3D getBottomCenter() {
    return new Point3D( ( vertices[0].x() + vertices[2].x() ) / 2, vertices[0].y(), ( vertices[0].z() + vertices[2].z() ) / 2 );
  }

  /**
   * Sets which sides are visible from the viewer: 1 front, 2 right, 3 back, 4 left, 5 front and
   * right, 6 right and back, 7 front and left, 8 left and back.
   * 
   * @param sides the code of the visible sides
   */
  public void setVisibleSides( int sides ) {
    visibleSides = sides;
  }

  /**
   * @return the code of the visible sides, see {@link #setVisibleSides(int)}
   */
  public int getVisibleSides() {
    return visibleSides;
  }
}
