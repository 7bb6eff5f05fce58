/**
 * Distance constraint between two points of Physics.points, whose x and y sit at an index and the
 * next one, pulled toward its rest length each time satisfy runs; type 1 snaps when overstretched,
 * type 2 only pushes the points apart and type 3 moves only pointB.
 */
public final class Constraint {
	public int pointA;
	public int pointB;
	public int restLength;
	/**
	 * Static, so one snapped type 1 constraint turns off every type 1 constraint until the next
	 * constructor resets it.
	 */
	public static boolean snapped;
	public int type;

	public Constraint(int pointA, int pointB, int type) {
		this.pointA = pointA;
		this.pointB = pointB;
		this.type = type;
		int dx = Physics.points[pointA] - Physics.points[pointB];
		int dy = Physics.points[pointA + 1] - Physics.points[pointB + 1];
		// The rest length is the distance at construction time, halved for type 2.
		restLength = Physics.isqrt(dx * dx + dy * dy);
		if (type == 2) {
			restLength /= 2;
		}
		snapped = false;
	}

	public final void satisfy() {
		int dx = Physics.points[pointA] - Physics.points[pointB];
		int dy = Physics.points[pointA + 1] - Physics.points[pointB + 1];
		int distance = Physics.isqrt(dx * dx + dy * dy);

		// Coincident points would divide by zero below, so a unit offset is used.
		if (distance <= 0) {
			distance = 1;
			dx = 1;
			dy = 1;
		}

		// A type 1 constraint snaps for good once stretched too far
		if (type == 1
				&& (snapped
						|| (distance - restLength) * 1000
								> 47 * restLength * distance / 2 / 10)) {
			// With restLength 100, distance 131 gives 31000 against 30785 and snaps, while 130
			// gives 30000 against 30550 and holds.
			snapped = true;
			return;
		}

		if (type == 2 && distance >= restLength) {
			return;
		}

		// Correction from the current offset to the same direction at rest length; dx 6, dy 8,
		// distance 10 and rest 5 give deltaX -3 and deltaY -4.
		int deltaX = dx * restLength / distance - dx;
		int deltaY = dy * restLength / distance - dy;

		if (type == 3) {
			// Type 3 applies the whole correction to pointB and leaves pointA fixed.
			Physics.points[pointB] -= deltaX;
			Physics.points[pointB + 1] -= deltaY;
			return;
		}

		// Other types split the correction evenly, with integer halves, between both points.
		Physics.points[pointA] += deltaX / 2;
		Physics.points[pointB] -= deltaX / 2;
		Physics.points[pointA + 1] += deltaY / 2;
		Physics.points[pointB + 1] -= deltaY / 2;
	}
}
