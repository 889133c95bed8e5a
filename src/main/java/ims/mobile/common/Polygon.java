/*
 * Keeps a polygon as an Android Path plus parallel int arrays of its vertices. Vertices are added
 * with addPoint or the array constructor, and close() then computes a float bounding RectF and a
 * Region of the filled path. The point tests read the Region; the rectangle tests read only the
 * bounding box. Before the first close() both are null, so every test returns false.
 */
package ims.mobile.common;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.Arrays;

public class Polygon extends Path {
	int npoints;
	int xpoints[]; 
	int ypoints[]; 
	RectF bounds;
	private Region region;
	
	public Polygon(int size) {
		npoints = 0;
		xpoints = new int[size]; 
		ypoints = new int[size]; 
	}

	public Polygon() {
		this(16);
	}
	
	/**
	 * The arrays are used as given, so npoints must be at least 1 because xpoints[0] is read. The
	 * path is closed at once, so bounds and region are ready.
	 */
	public Polygon(int xpoints[], int ypoints[], int npoints) {
		this.xpoints = xpoints;
		this.ypoints = ypoints;
		this.npoints = npoints;
		this.moveTo(xpoints[0], ypoints[0]);
		for (int i = 1; i < npoints; i++)
			this.lineTo(xpoints[i], ypoints[i]);
		close();
	}
	
	public void addPoint(int x, int y) {
		if (npoints >= xpoints.length || npoints >= ypoints.length) {
			// Grows to 2n+1 slots: an empty array becomes length 1 and 16 becomes 33. The +1 lets
			// growth start from a zero-length array.
			xpoints = Arrays.copyOf(xpoints, npoints * 2 + 1);
			ypoints = Arrays.copyOf(ypoints, npoints * 2 + 1);
		}
		xpoints[npoints] = x;
		ypoints[npoints] = y;
		// Only the first vertex starts the subpath with moveTo; each later one draws an edge from
		// the previous vertex.
		if (npoints > 0)
			lineTo(x, y);
		else
			moveTo(x, y);
		npoints++;
	}

	public RectF getBounds() {
		return bounds;
	}

	public boolean contains(Point point) {
		if (region != null)
			return region.contains(point.x, point.y);
		else
			return false;
	}

	public boolean contains(int x, int y) {
		if (region != null)
			return region.contains(x, y);
		else
			return false;
	}

	public boolean contains(double x,double y, double w, double h) {
		if (bounds != null) {
			Path path = new Path();
			path.moveTo((float)x, (float)y);
			path.lineTo((float)(x + w), (float)y);
			// The rectangle runs from y down to y-h. computeBounds orders top and bottom, so x=0,
			// y=10, w=5, h=4 gives (0,6,5,10).
			path.lineTo((float)(x + w), (float)(y - h));
			path.lineTo((float)x, (float)(y - h));
			path.close();
			RectF rect = new RectF();
			path.computeBounds(rect, false);
			return bounds.contains(rect);
		} else
			return false;
	}

	public boolean contains(RectF val) {
		if (bounds != null)
			return bounds.contains(val);
		else
			return false;
	}

	public boolean intersects (double x, double y, double w, double h) {
		if (bounds != null) {
			Path path = new Path();
			path.moveTo((float)x, (float)y);
			path.lineTo((float)(x + w), (float)y);
			path.lineTo((float)(x + w), (float)(y - h));
			path.lineTo((float)x, (float)(y - h));
			path.close();
			RectF rect = new RectF();
			path.computeBounds(rect, false);
			return RectF.intersects(bounds, rect);
		} else
			return false;
	}

	public boolean intersects(RectF val) {
		if (bounds != null)
			return RectF.intersects(bounds, val);
		else
			return false;
	}

	public void invalidate() {
		reset();
		// The new arrays have the old vertex count as capacity, and the path is emptied by
		// reset().
		xpoints = new int[npoints]; 
		ypoints = new int[npoints]; 
		npoints = 0;
		bounds = null;
	}

	public void close() {
		super.close();
		bounds = new RectF();
		computeBounds(bounds, false);
		region = new Region();
		// Region.setPath needs a clip region, so the bounds truncated to ints are used. Pixels
		// outside that box are never in the region.
		region.setPath(this, new Region((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom));
	}
}
