import java.io.DataInputStream;
import java.io.IOException;

//points are kept in 16.16 fixed point
//x is always forward
public class Spline {
	
	private int visibleLeft = 0, visibleRight = 0, shadowLeft = 0, shadowRight = 0;
	private int shadowTop = 0;
	public int startX;
	public int startY;
	
	public int finishX;
	
	public int startIndex = 0, endIndex = 0;
	
	public int flags;
	
	public int count;
	public int cursor;
	
	public int[][] points = null;
	
	private int shade = 0;
	
	public Spline() {
		reset();
	}
	
	public void reset() {
		startX = 0;
		startY = 0;
		// 200 in 16.16, i.e. 200 << 16 = 13107200.
		finishX = 200 << 16;
		count = 0;
		cursor = 0;
	}
	
	//fraction of the way from the start point to the end point, 1.0 if the span is too short or t is past it
	public int progress(int t) {
		int offset = t - points[startIndex][0];
		int span = points[endIndex][0] - points[startIndex][0];
		
		// Spans under 3 raw units would make the division blow up, so they count as done.
		if((span < 0 ? -span : span) >= 3 && offset <= span)
			return (int)(((long)offset << 32) / span >> 16);
		
		return 0x10000;
	}
	
	/**
	 * Scale in is << 16 >> 3 and pixels come back out with << 3 >> 16, so 8 maps to 1.0 and back to
	 * 8. drawLine takes full scale instead, so the lines pass << 1.
	 */
	public void setVisibleRange(int left, int right) { visibleLeft = (left << 16) >> 3; visibleRight = (right << 16) >> 3; }
	public void setShadowRange(int left, int right) { shadowLeft = left >> 1; shadowRight = right >> 1; }
	public void setShadow(int left, int right, int top) {
		shadowLeft = left;
		shadowRight = right;
		shadowTop = top;
	}
	
	public void drawShadow(Canvas2 canvas, int leftPoint, int rightPoint) {
		// The segment reads points[rightPoint + 1], so that index must be below count.
		if(rightPoint > count - 1) return;
		
		//l is the height of shadowTop above the segment ends, never negative
		int l = shadowTop - ((points[leftPoint][1] + points[rightPoint + 1][1]) >> 1);
		l = l < 0 ? 0 : shadowTop - ((points[leftPoint][1] + points[rightPoint + 1][1]) >> 1);
		//capped unless shadowTop is below both ends
		if(shadowTop <= points[leftPoint][1] || shadowTop <= points[rightPoint + 1][1])
			l = l < (5 << 16) ? l : (5 << 16);
		
		// Running average: keeps three quarters of the old value and adds a quarter of l.
		shade = (int)((long)shade * 49152 >> 16);
		shade += (int)((long)l * 16384 >> 16);
		
		// 557056 is 8.5 in 16.16. Past it nothing is drawn, so tl is at most 212.
		if(shade > 557056) return;
		
		int tl = (int)((long)shade * (25 << 16) >> 16) >> 16;
		
		canvas.setColor(tl, tl, tl);
		
		//left segment
		int slope1 = (int)(((long)(points[leftPoint][1] - points[leftPoint + 1][1]) << 32) / (long)(points[leftPoint][0] - points[leftPoint + 1][0]) >> 16);
		int const1 = points[leftPoint][1] - (int)((long)(points[leftPoint][0]) * (long)slope1 >> 16);
		int left = const1 + (int)((long)(shadowLeft) * (long)slope1 >> 16);
		
		//right segment
		int slope2 = (int)(((long)(points[rightPoint][1] - points[rightPoint + 1][1]) << 32) / (long)(points[rightPoint][0] - points[rightPoint + 1][0]) >> 16);
		int const2 = points[rightPoint][1] - (int)((long)(points[rightPoint][0]) * (long)slope2 >> 16);
		int right = const2 + (int)((long)(shadowRight) * (long)slope2 >> 16);
		
		if(leftPoint != rightPoint) {
			// The + 0x10000 moves y down by 1.0, which is 8 pixels after scaling.
			canvas.drawLine(shadowLeft << 1, (left + 0x10000) << 1, points[leftPoint + 1][0] << 1, (points[leftPoint + 1][1] + 0x10000) << 1);
			for(int i = leftPoint + 1; i < rightPoint; i++)
				canvas.drawLine(points[i][0] << 1, (points[i][1] + 0x10000) << 1, points[i + 1][0] << 1, (points[i + 1][1] + 0x10000) << 1);
			canvas.drawLine(points[rightPoint][0] << 1, (points[rightPoint][1] + 0x10000) << 1, shadowRight << 1, (right + 0x10000) << 1);
		} else
			canvas.drawLine(shadowLeft << 1, (left + 0x10000) << 1, shadowRight << 1, (right + 0x10000) << 1);
	}
	
	public synchronized void drawPerspective(Canvas2 canvas, int x, int y) {
		int i = 0;
		//find seg which line is on
		while(i < count - 1 && points[i][0] <= visibleLeft) i++;
		if(i > 0) i--;
		
		//find the two segments under the shadow ends
		int leftPoint = 0, rightPoint = 0;
		
		int dx = x - points[i][0];
		// The offsets point from each spline point toward (x, y + 50).
		int dy = y + (50<<16) - points[i][1];
		//mag
		int mag = Rider.approxHypot(dx, dy);
		// Dividing by mag / 4 gives an offset about 4.0 long in 16.16.
		int cosp = (int)(((long)dx << 32) / (mag >> 1 >> 1) >> 16);
		int sinp = (int)(((long)dy << 32) / (mag >> 1 >> 1) >> 16);
		
		canvas.setColor(0, 170, 0);
		
		for(; i < count - 1; i++) {
			//offsets of the previous point
			int lpx = cosp;
			int lpy = sinp;
			
			//find next point
			dx = x - points[i+1][0];
			dy = y + (50<<16) - points[i+1][1];
			//mag
			mag = Rider.approxHypot(dx, dy);
			cosp = (int)(((long)dx << 32) / (mag >> 1 >> 1) >> 16);
			sinp = (int)(((long)dy << 32) / (mag >> 1 >> 1) >> 16);
			
			//draw solid part
			canvas.drawLine((points[i][0] + lpx) << 1, (points[i][1] + lpy) << 1,
					(points[i+1][0] + cosp) << 1, (points[i+1][1] + sinp) << 1);
			//draw supports
			canvas.drawLine(points[i][0] << 1, points[i][1] << 1, (points[i][0] + lpx) << 1, (points[i][1] + lpy) << 1);
			
			//if you enter between two points
			if(i > 1) {
				if(points[i][0] > shadowLeft && leftPoint == 0)
					leftPoint = i - 1;
				if(points[i][0] > shadowRight && rightPoint == 0)
					rightPoint = i - 1;
			}
			
			//draw the start and end markers
			if(startIndex == i) {
				canvas.drawStartPoint((points[startIndex][0] + lpx) << 3 >> 16, (points[startIndex][1] + lpy) << 3 >> 16);
				canvas.setColor(0, 170, 0);
			}
			
			if(endIndex == i) {
				canvas.drawEndPoint((points[endIndex][0] + lpx) << 3 >> 16, (points[endIndex][1] + lpy) << 3 >> 16);
				canvas.setColor(0, 170, 0);
			}
			
			if(points[i][0] > visibleRight) {
				i++;
				break;
			}
		}
		// Closing support at the last point drawn, i, using the offset computed for it.
		canvas.drawLine(points[i][0] << 1, points[i][1] << 1, (points[i][0] + cosp) << 1, (points[i][1] + sinp) << 1);
		if(LevelLoader.shadows) this.drawShadow(canvas, leftPoint, rightPoint);
	}
	
	public synchronized void draw(Canvas2 canvas) {
		int i = 0;
		//find seg which line is on
		while(i < count - 1 && points[i][0] <= visibleLeft) i++;
		if(i > 0) i--;
		
		for(; i < count - 1; i++) {
			canvas.drawLine(points[i][0] << 1, points[i][1] << 1, points[i + 1][0] << 1, points[i + 1][1] << 1);
			if(startIndex == i) {
				canvas.drawStartPoint(points[startIndex][0] << 3 >> 16, points[startIndex][1] << 3 >> 16);
				canvas.setColor(0, 255, 0);
			}
			if(endIndex == i) {
				canvas.drawEndPoint(points[endIndex][0] << 3 >> 16, points[endIndex][1] << 3 >> 16);
				canvas.setColor(0, 255, 0);
			}
			if(points[i][0] > visibleRight)
				break;
		}
	}
	
	public void addScaledPoint(int x, int y) {
		addPoint((x << 16) >> 3, (y << 16) >> 3);
	}
	
	public void addPoint(int x, int y) {
		if(points == null || points.length <= count) {
			// The first allocation is 100 points, and each later one grows by 30.
			int[][] newPoints = new int[points == null ? 100 : Math.max(100, points.length + 30)][2];
			
			if(points != null)
				System.arraycopy(points, 0, newPoints, 0, points.length);
			
			points = newPoints;
		}
		
		// Points not to the right of the last point are silently dropped.
		if(count == 0 || points[count -1][0] < x) {
			points[count][0] = x;
			points[count][1] = y;
			count++;
		}
	}
	
	//load in a spline
	public synchronized void load(DataInputStream dis) throws IOException {
		reset();
		// Version '2' carries 20 reserved bytes before the header.
		int version = dis.readByte();
		
		if(version == '2') {
			byte[] reserved = new byte[20];
			dis.readFully(reserved);
		}
		
		endIndex = 0; startIndex = 0;
		
		startX = dis.readInt();
		startY = dis.readInt();
		finishX = dis.readInt();
		flags = dis.readInt();
		
		short size = dis.readShort();
		
		int prevX = dis.readInt(), prevY = dis.readInt();
		int x = prevX, y = prevY;
		
		addScaledPoint(x, y);
		
		int dx = 0;
		int dy = 0;
		
		for(int i = 1; i < size; i++) {
			// Deltas are signed bytes; -1 marks an escape followed by two absolute ints.
			dx = dis.readByte();
			
			//check if dx is an extended dx
			if(dx == -1) {
				// x and y are set back to 0 as the delta value is the new absolute coordinate
				x = 0;
				y = 0;
				dx = dis.readInt();
				dy = dis.readInt();
			} else {
				//else it's a regular dx
				dy = dis.readByte();
			}
			
			x += dx; y += dy;
			
			addScaledPoint(x, y);
		}
	}
}
