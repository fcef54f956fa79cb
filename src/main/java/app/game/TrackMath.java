/*
 * Keeps a ball centre inside a rectangular playfield with six openings, in 16.16 fixed point.
 * resolveCollision is the entry point: it tests a move from prevPos to currentPos against the four
 * straight cushion lines given by cornerPoints and cushionDirs. Moves near an opening go to
 * resolveCorner, which runs collideSegment on the short jaw edges in arcPoints and then
 * computeTangent. lineParam, signedDistance and reflectOff supply the ray, side and circle-contact
 * maths. All methods share static scratch arrays and the collided flag, so calls must not overlap
 * across threads.
 */
package app.game;

/**
 * Playfield geometry: edge collision, reflection and lookup tables.
 * All coordinates in 16.16 fixed-point.
 */
public final class TrackMath
{
	/**
	 * Endpoints of 12 jaw edges, each running from an even entry i to i+1, with i taken from
	 * sectorIndices. This field must stay above the static block: class initialisation runs in
	 * textual order, and initArcTable writes into this array.
	 */
	private static int[][] arcPoints = new int[24][3];
	
	// Playfield corners (inner + outer)
	public static final int[][] cornerPoints = {
		{ -1455819, -2939377 }, { 1455819, 2939377 },
		{ -1455819, 2939377 }, { 1455819, -2939377 }
	};
	public static final int[][] outerCorners = {
		{ -3260248, -4743806 }, { 3260248, 4743806 },
		{ -3260248, 4743806 }, { 3260248, -4743806 }
	};
	public static final int[]    centerPoint = { 0, -1585471 };
	public static final int[][]  cushionDirs = {
		{ 0, 65536 }, { 0, -65536 },
		{ 65536, 0 }, { -65536, 0 }
	};
	/**
	 * The six entries follow sectorOf's numbering, and pocketAimPoints, flatPoints, pocketAngles
	 * and pitFlags share that order.
	 */
	public static final int[][]  pocketCircles = {
		{ -1687384, 3170942, 229376 }, { 1687384, 3170942, 229376 },
		{ -1764787, 0, 163840 }, { 1764787, 0, 163840 },
		{ -1687384, -3170942, 229376 }, { 1687384, -3170942, 229376 }
	};
	
	static
	{
		int[][][] sidePoints = {
			{ { -1687384, -2791921, 149645 }, { -1687384, -189641, 25801 }, { -1687384, 189641, 25801 }, { -1687384, 2791921, 149645 } },
			{ { 1687384, -2791921, 149645 }, { 1687384, -189641, 25801 }, { 1687384, 189641, 25801 }, { 1687384, 2791921, 149645 } },
			{ { -1308363, 3170942, 149645 }, { 1308363, 3170942, 149645 } },
			{ { -1308363, -3170942, 149645 }, { 1308363, -3170942, 149645 } }
		};
		int[][][] gapEdges = {
			{ { -1687384, 2791921, 149645 }, { -1308363, 3170942, 149645 } },
			{ { 1308363, 3170942, 149645 }, { 1687384, 2791921, 149645 } },
			{ { -1687384, -189641, 25801 }, { -1687384, 189641, 25801 } },
			{ { 1687384, 189641, 25801 }, { 1687384, -189641, 25801 } },
			{ { -1308363, -3170942, 149645 }, { -1687384, -2791921, 149645 } },
			{ { 1687384, -2791921, 149645 }, { 1308363, -3170942, 149645 } }
		};
		initArcTable();
	}
	
	/**
	 * Start indices into arcPoints of the jaw edges along each cushion line. The side lines have
	 * four each (corner, middle, middle, corner), and the top and bottom lines have two each.
	 */
	private static int[][] sectorIndices = {
		{ 0, 22, 20, 18 }, { 6, 8, 10, 12 }, { 16, 14 }, { 2, 4 }
	};
	public static final int[][] pocketAimPoints = {
		{ -1497873, 2981431 }, { 1497873, 2981431 }, { -1523544, 0 }, { 1523544, 0 },
		{ -1497873, -2981431 }, { 1497873, -2981431 }
	};
	public static final int[][] flatPoints = {
		{ -1687384, 3170942, 0 }, { 1687384, 3170942, 0 },
		{ -1764787, 0, 0 }, { 1764787, 0, 0 },
		{ -1687384, -3170942, 0 }, { 1687384, -3170942, 0 }
	};
	public static final int[]  pocketAngles = { 6291456, 10485760, 4194304, 12582912, 2097152, 14680064 };
	
	/**
	 * signedDistance uses A and B, while collideSegment uses C to F, so collideSegment can call
	 * signedDistance without losing its own vectors.
	 */
	private static int[] scratchA = new int[2];
	private static int[] scratchB = new int[2];
	private static int[] scratchC = new int[2];
	private static int[] scratchD = new int[2];
	private static int[] scratchE = new int[2];
	private static int[] scratchF = new int[2];
	/**
	 * Cleared on each collideSegment call and set only by its corner-contact path. It tells
	 * computeTangent that hitPoint holds the jaw endpoint that was touched.
	 */
	private static boolean collided = false;
	private static int[] hitPoint     = new int[2];
	private static int[] perpTmp      = new int[2];
	private static int[] reflectTmp   = new int[2];
	private static int[] projTmp      = new int[2];
	private static int[] dirTmp       = new int[2];
	private static int[] unitDir      = new int[2];
	private static int[] perpDir      = new int[2];
	private static int[] closestPoint = new int[2];
	static int[] offsetTmp = new int[2];
	static final int[][] sidePits = {
		{ 0, 2, 4 }, { 0, 1 }, { 1, 3, 5 }, { 4, 5 }
	};
	/**
	 * Row 0 maps each index to its mirror across y = 0, with -1 for the middle ones that have no
	 * mirror. Row 1 maps each index across x = 0.
	 */
	static final int[][] mirroredPits = {
		{ 4, 5, -1, -1, 0, 1 }, { 1, 0, 3, 2, 5, 4 }
	};
	public static final int[] pitFlags = { 12, 5, 4, 1, 6, 3 };
	static int[] tmpVecA = new int[2];
	static int[] tmpVecB = new int[2];
	
	TrackMath() {}
	
	public static final boolean isInsideBounds(int[] p)
	{
		boolean inside = false;
		if (p[0] >= -1687384 && p[0] <= 1687384 && p[1] >= -3170942 && p[1] <= 3170942)
		{
			inside = true;
		}
		return inside;
	}
	
	public static final boolean isInsideInner(int[] p)
	{
		boolean inside = false;
		if (p[0] >= -1455819 && p[0] <= 1455819 && p[1] >= -2939377 && p[1] <= 2939377)
		{
			inside = true;
		}
		return inside;
	}
	
	// Signed distance of the third point from the line through the first two
	private static int signedDistance(int[] lineStart, int[] lineEnd, int[] point)
	{
		// Computes the dot product of (lineStart - point) with the unit left normal (-dy, dx), so
		// points on the side the normal faces give negative values.
		scratchA[0] = lineStart[0] - point[0];
		scratchA[1] = lineStart[1] - point[1];
		scratchB[0] = -(lineEnd[1] - lineStart[1]);
		scratchB[1] = lineEnd[0] - lineStart[0];
		VectorMath.normalize2D(scratchB, scratchB);
		int dist;
		
		// Bit 27 stands in for the sign bit; it matches bit 31 for magnitudes below 0x8000000,
		// which covers every coordinate in these tables. When the signs differ, the product is
		// formed on the positive side and negated, so the >> 16 truncates toward zero. Every
		// multiply below repeats this pattern.
		if (((scratchB[0] ^ scratchA[0]) & 0x8000000) != 0)
		{
			dist = -((int)((long)(-scratchB[0]) * scratchA[0] >> 16));
		}
		else
		{
			dist = (int)((long)scratchB[0] * scratchA[0] >> 16);
		}
		if (((scratchB[1] ^ scratchA[1]) & 0x8000000) != 0)
		{
			dist += -((int)((long)(-scratchB[1]) * scratchA[1] >> 16));
		}
		else
		{
			dist += (int)((long)scratchB[1] * scratchA[1] >> 16);
		}
		return dist;
	}
	
	/**
	 * Returns t such that start + t*startDir lies on the line through origin along dir; with a
	 * unit startDir, t is a distance. Parallel lines give 0, which every caller rejects by
	 * requiring t above 0 or 64.
	 */
	public static int lineParam(int[] origin, int[] dir, int[] start, int[] startDir)
	{
		int cross1;
		
		if (((dir[0] ^ start[1] - origin[1]) & 0x8000000) != 0)
		{
			cross1 = -((int)((long)(-dir[0]) * (start[1] - origin[1]) >> 16));
		}
		else
		{
			cross1 = (int)((long)dir[0] * (start[1] - origin[1]) >> 16);
		}
		int cross2;
		
		if (((dir[1] ^ start[0] - origin[0]) & 0x8000000) != 0)
		{
			cross2 = -((int)((long)(-dir[1]) * (start[0] - origin[0]) >> 16));
		}
		else
		{
			cross2 = (int)((long)dir[1] * (start[0] - origin[0]) >> 16);
		}
		int denom;
		
		if (((dir[1] ^ startDir[0]) & 0x8000000) != 0)
		{
			denom = -((int)((long)(-dir[1]) * startDir[0] >> 16));
		}
		else
		{
			denom = (int)((long)dir[1] * startDir[0] >> 16);
		}
		int denomPart;
		
		if (((dir[0] ^ startDir[1]) & 0x8000000) != 0)
		{
			denomPart = -((int)((long)(-dir[0]) * startDir[1] >> 16));
		}
		else
		{
			denomPart = (int)((long)dir[0] * startDir[1] >> 16);
		}
		denom -= denomPart;
		int result = 0;
		
		if (denom != 0)
		{
			// For example, with origin (0,0), dir (65536,0), start (0,131072) and startDir
			// (0,-65536): cross1 = 131072, cross2 = 0 and denom = 65536, so t = 131072, two units
			// down to the x axis.
			result = (int)(((long)(cross1 - cross2) << 16) / denom);
		}
		return result;
	}
	
	/**
	 * Only a positive t is required, with no length limit, and result is left untouched when the
	 * method returns false.
	 */
	public static boolean intersectSegments(int[] result, int[] p1, int[] dir1, int[] p2, int[] dir2)
	{
		boolean intersects = false;
		int t = lineParam(p2, dir2, p1, dir1);
		
		if (t > 0)
		{
			intersects = true;
			if (((dir1[0] ^ t) & 0x8000000) != 0)
			{
				result[0] = p1[0] + -((int)((long)(-dir1[0]) * t >> 16));
			}
			else
			{
				result[0] = p1[0] + (int)((long)dir1[0] * t >> 16);
			}
			if (((dir1[1] ^ t) & 0x8000000) != 0)
			{
				result[1] = p1[1] + (-((int)((long)(-dir1[1]) * t >> 16)));
			}
			else
			{
				result[1] = p1[1] + (int)((long)dir1[1] * t >> 16);
			}
		}
		return intersects;
	}
	
	/**
	 * Tests a move from start to end, by a circle of the given radius, against the edge from
	 * arcPoints[startIdx] to startIdx+1. If the move crosses the edge's span, the contact is found
	 * on the edge shifted by radius. Otherwise the endpoint nearer the origin is treated as a
	 * corner for reflectOff. result is written only when the method returns true.
	 */
	private static boolean collideSegment(int[] result, int[] start, int[] end, int startIdx, int radius)
	{
		collided = false;
		scratchC[0] = end[0] - start[0];
		scratchC[1] = end[1] - start[1];
		int segLen = VectorMath.normalize2D(scratchC, scratchC);
		scratchE[0] = arcPoints[startIdx][0];
		scratchE[1] = arcPoints[startIdx][1];
		scratchF[0] = arcPoints[startIdx + 1][0];
		scratchF[1] = arcPoints[startIdx + 1][1];
		scratchD[0] = scratchF[0] - scratchE[0];
		scratchD[1] = scratchF[1] - scratchE[1];
		int arcLen = VectorMath.normalize2D(scratchD, scratchD);
		perpTmp[0] = -scratchD[1];
		perpTmp[1] = scratchD[0];
		int startSide = signedDistance(scratchE, scratchF, start);
		int endSide = signedDistance(scratchE, scratchF, end);
		if (((perpTmp[0] ^ radius) & 0x8000000) != 0)
		{
			scratchE[0] += -((int)((long)(-perpTmp[0]) * radius >> 16));
		}
		else
		{
			scratchE[0] += (int)((long)perpTmp[0] * radius >> 16);
		}
		if (((perpTmp[1] ^ radius) & 0x8000000) != 0)
		{
			scratchE[1] += -((int)((long)(-perpTmp[1]) * radius >> 16));
		}
		else
		{
			scratchE[1] += (int)((long)perpTmp[1] * radius >> 16);
		}
		// Finds where the move line meets the shifted edge, measured along the edge. Hits within
		// 64 of its start (1/1024 unit) are ignored.
		int segT = lineParam(start, scratchC, scratchE, scratchD);
		
		if (segT > 64 && segT < arcLen)
		{
			int arcT = lineParam(scratchE, scratchD, start, scratchC);
			
			if (arcT > 64 && arcT < segLen)
			{
				if (((scratchC[0] ^ arcT) & 0x8000000) != 0)
				{
					hitPoint[0] = start[0] + -((int)((long)(-scratchC[0]) * arcT >> 16));
				}
				else
				{
					hitPoint[0] = start[0] + (int)((long)scratchC[0] * arcT >> 16);
				}
				if (((scratchC[1] ^ arcT) & 0x8000000) != 0)
				{
					hitPoint[1] = start[1] + (-((int)((long)(-scratchC[1]) * arcT >> 16)));
				}
				else
				{
					hitPoint[1] = start[1] + (int)((long)scratchC[1] * arcT >> 16);
				}
				signedDistance(scratchE, scratchF, hitPoint);
				if (isInsideBounds(hitPoint))
				{
					result[0] = hitPoint[0];
					result[1] = hitPoint[1];
					return true;
				}
			}
			// If end lies on the negative side within 81920 and its signed distance exceeds
			// start's, the move is refused by returning start itself.
			if (endSide < 0 && endSide > -81920 && endSide > startSide)
			{
				result[0] = start[0];
				result[1] = start[1];
				return true;
			}
		}
		else
		{
			// Resets to the unshifted edge start, because scratchE was offset by radius above.
			scratchE[0] = arcPoints[startIdx][0];
			scratchE[1] = arcPoints[startIdx][1];
			
			int segDot = (int)((long)scratchE[0] * scratchE[0] >> 16) + (int)((long)scratchE[1] * scratchE[1] >> 16);
			int arcDot = (int)((long)scratchF[0] * scratchF[0] >> 16) + (int)((long)scratchF[1] * scratchF[1] >> 16);
			
			// For example, of entries 0 and 1, entry 0 at (-1537739, -2791921) lies nearer the
			// origin than (-1687384, -2941566), so it becomes the corner.
			if (segDot < arcDot)
			{
				hitPoint[0] = scratchE[0];
				hitPoint[1] = scratchE[1];
			}
			else
			{
				hitPoint[0] = scratchF[0];
				hitPoint[1] = scratchF[1];
			}
			int[] hitPos = hitPoint;
			int accum = 0;
			int cornerRadius = radius;
			
			int[] wallCorner = hitPos;
			int[] wallEnd = end;
			int[] wallStart = start;
			int[] extrapolated = result;
			scratchC[0] = wallEnd[0] - wallStart[0];
			scratchC[1] = wallEnd[1] - wallStart[1];
			int cornerSegLen = VectorMath.normalize2D(scratchC, scratchC);
			scratchD[0] = -scratchC[1];
			scratchD[1] = scratchC[0];
			int outerT = lineParam(wallCorner, scratchD, wallStart, scratchC);
			boolean ok = false;
			
			if (outerT > 0)
			{
				if (((scratchC[0] ^ outerT) & 0x8000000) != 0)
				{
					closestPoint[0] = wallStart[0] + -((int)((long)(-scratchC[0]) * outerT >> 16));
				}
				else
				{
					closestPoint[0] = wallStart[0] + (int)((long)scratchC[0] * outerT >> 16);
				}
				if (((scratchC[1] ^ outerT) & 0x8000000) != 0)
				{
					closestPoint[1] = wallStart[1] + (-((int)((long)(-scratchC[1]) * outerT >> 16)));
				}
				else
				{
					closestPoint[1] = wallStart[1] + (int)((long)scratchC[1] * outerT >> 16);
				}
				int distToClosest = FixedMath2.sqrt((int)((long)(wallCorner[0] - closestPoint[0]) * (wallCorner[0] - closestPoint[0]) >> 16) + (int)((long)(wallCorner[1] - closestPoint[1]) * (wallCorner[1] - closestPoint[1]) >> 16));
				
				// There is contact only if the move passes the corner closer than radius. The
				// point where the centre is exactly radius away must also lie no farther than end.
				if (distToClosest < cornerRadius)
				{
					reflectOff(closestPoint, wallStart, wallEnd, wallCorner, cornerRadius, accum);
					distToClosest = FixedMath2.sqrt((int)((long)(wallStart[0] - closestPoint[0]) * (wallStart[0] - closestPoint[0]) >> 16) + (int)((long)(wallStart[1] - closestPoint[1]) * (wallStart[1] - closestPoint[1]) >> 16));
					
					if (distToClosest <= cornerSegLen)
					{
						extrapolated[0] = closestPoint[0];
						extrapolated[1] = closestPoint[1];
						ok = true;
					}
				}
			}
			if (ok)
			{
				collided = true;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the point on line a-b before the foot of pt at distance r = dist + extra from pt,
	 * found by taking the half-chord sqrt(r² - d²) off the foot's distance from a. For example,
	 * with a (0,0), b (10,0), pt (3,1) and r = 2 units: the foot is (3,0), 3 - sqrt(3) is about
	 * 1.27, so result is near (1.27, 0). It needs r at least d and the foot ahead of a, which
	 * collideSegment checks first.
	 */
	public static void reflectOff(int[] result, int[] a, int[] b, int[] pt, int dist, int extra)
	{
		int dist2 = dist + extra;
		dirTmp[0] = b[0] - a[0];
		dirTmp[1] = b[1] - a[1];
		VectorMath.normalize2D(unitDir, dirTmp);
		perpDir[0] = unitDir[1];
		perpDir[1] = -unitDir[0];
		if (((perpDir[0] ^ dist2) & 0x8000000) != 0)
		{
			projTmp[0] = pt[0] + -((int)((long)(-perpDir[0]) * dist2 >> 16));
		}
		else
		{
			projTmp[0] = pt[0] + (int)((long)perpDir[0] * dist2 >> 16);
		}
		if (((perpDir[1] ^ dist2) & 0x8000000) != 0)
		{
			projTmp[1] = pt[1] + -((int)((long)(-perpDir[1]) * dist2 >> 16));
		}
		else
		{
			projTmp[1] = pt[1] + (int)((long)perpDir[1] * dist2 >> 16);
		}
		// reflectTmp becomes the foot of pt, because perpDir is the right normal, opposite to
		// signedDistance's left normal.
		dist = -signedDistance(a, b, pt);
		if (((perpDir[0] ^ dist) & 0x8000000) != 0)
		{
			reflectTmp[0] = pt[0] + -((int)((long)(-perpDir[0]) * dist >> 16));
		}
		else
		{
			reflectTmp[0] = pt[0] + (int)((long)perpDir[0] * dist >> 16);
		}
		if (((perpDir[1] ^ dist) & 0x8000000) != 0)
		{
			reflectTmp[1] = pt[1] + (-((int)((long)(-perpDir[1]) * dist >> 16)));
		}
		else
		{
			reflectTmp[1] = pt[1] + (int)((long)perpDir[1] * dist >> 16);
		}
		int sqrtLeft = FixedMath2.sqrt((int)((long)(a[0] - reflectTmp[0]) * (a[0] - reflectTmp[0]) >> 16) + (int)((long)(a[1] - reflectTmp[1]) * (a[1] - reflectTmp[1]) >> 16));
		int distSq = (int)((long)dist2 * dist2 >> 16);
		int distSq2 = (int)((long)dist * dist >> 16);
		int sqrtRight = FixedMath2.sqrt(distSq - distSq2);
		dist = sqrtLeft - sqrtRight;
		if (((unitDir[0] ^ dist) & 0x8000000) != 0)
		{
			result[0] = a[0] + -((int)((long)(-unitDir[0]) * dist >> 16));
		}
		else
		{
			result[0] = a[0] + (int)((long)unitDir[0] * dist >> 16);
		}
		if (((unitDir[1] ^ dist) & 0x8000000) != 0)
		{
			result[1] = a[1] + (-((int)((long)(-unitDir[1]) * dist >> 16)));
		}
		else
		{
			result[1] = a[1] + (int)((long)unitDir[1] * dist >> 16);
		}
	}
	
	/**
	 * Sets entries 0 to 3 at the x-negative, y-negative corner and mirrors them: 4-7 flip x, 12-15
	 * flip both axes, and 16-19 flip y. Entries 8-11 sit beside y = 0 on the x-positive side, and
	 * 20-23 are their negation. Reversed order inside each mirror keeps edge pairs adjacent.
	 */
	public static void initArcTable()
	{
		arcPoints[0][0] = -1537739;
		arcPoints[1][0] = -1687384;
		arcPoints[2][0] = -1458008;
		arcPoints[3][0] = -1308363;
		arcPoints[0][1] = -2791921;
		arcPoints[1][1] = -2941566;
		arcPoints[2][1] = -3170942;
		arcPoints[3][1] = -3021297;
		
		arcPoints[4][0] = -arcPoints[3][0];
		arcPoints[5][0] = -arcPoints[2][0];
		arcPoints[6][0] = -arcPoints[1][0];
		arcPoints[7][0] = -arcPoints[0][0];
		arcPoints[4][1] = arcPoints[3][1];
		arcPoints[5][1] = arcPoints[2][1];
		arcPoints[6][1] = arcPoints[1][1];
		arcPoints[7][1] = arcPoints[0][1];
		arcPoints[8][0] = 1537739;
		arcPoints[9][0] = 1687384;
		arcPoints[10][0] = 1687384;
		arcPoints[11][0] = 1537739;
		arcPoints[8][1] = -189641;
		arcPoints[9][1] = -163840;
		arcPoints[10][1] = 163840;
		arcPoints[11][1] = 189641;
		
		arcPoints[12][0] = -arcPoints[0][0];
		arcPoints[13][0] = -arcPoints[1][0];
		arcPoints[14][0] = -arcPoints[2][0];
		arcPoints[15][0] = -arcPoints[3][0];
		arcPoints[12][1] = -arcPoints[0][1];
		arcPoints[13][1] = -arcPoints[1][1];
		arcPoints[14][1] = -arcPoints[2][1];
		arcPoints[15][1] = -arcPoints[3][1];
		arcPoints[16][0] = arcPoints[3][0];
		arcPoints[17][0] = arcPoints[2][0];
		arcPoints[18][0] = arcPoints[1][0];
		arcPoints[19][0] = arcPoints[0][0];
		arcPoints[16][1] = -arcPoints[3][1];
		arcPoints[17][1] = -arcPoints[2][1];
		arcPoints[18][1] = -arcPoints[1][1];
		arcPoints[19][1] = -arcPoints[0][1];
		
		arcPoints[20][0] = -arcPoints[8][0];
		arcPoints[21][0] = -arcPoints[9][0];
		arcPoints[22][0] = -arcPoints[10][0];
		arcPoints[23][0] = -arcPoints[11][0];
		arcPoints[20][1] = -arcPoints[8][1];
		arcPoints[21][1] = -arcPoints[9][1];
		arcPoints[22][1] = -arcPoints[10][1];
		arcPoints[23][1] = -arcPoints[11][1];
		for (int i = 0; i < 24; i++)
		{
			arcPoints[i][2] = 116104;
		}
	}
	
	/**
	 * After a corner contact, the tangent is the unit vector from pos to hitPoint turned (x, y) ->
	 * (y, -x). After an edge contact, it is the edge direction from startIdx+1 back to startIdx.
	 * It must follow the collideSegment call it depends on.
	 */
	private static void computeTangent(int[] out, int[] pos, int startIdx)
	{
		if (collided)
		{
			int[] hit = hitPoint;
			int[] from = pos;
			int[] tangent = out;
			out[0] = hit[0] - from[0];
			tangent[1] = hit[1] - from[1];
			VectorMath.normalize2D(tangent, tangent);
			int tmp = tangent[0];
			tangent[0] = tangent[1];
			tangent[1] = -tmp;
		}
		else
		{
			out[0] = arcPoints[startIdx][0] - arcPoints[startIdx + 1][0];
			out[1] = arcPoints[startIdx][1] - arcPoints[startIdx + 1][1];
			VectorMath.normalize2D(out, out);
		}
	}
	
	/**
	 * Tests edgeB only if edgeA misses, with radius 81920 for both. On a hit, the tangent is
	 * flipped when its dot product with cushionDirs[sectorIdx] is negative, so it points like the
	 * straight cushion's tangent. On a miss, pos takes currentPos.
	 */
	private static boolean resolveCorner(int[] pos, int[] outTangent, int sectorIdx, int edgeA, int edgeB, int[] prevPos, int[] currentPos)
	{
		if (collideSegment(pos, prevPos, currentPos, sectorIndices[sectorIdx][edgeA], 81920))
		{
			computeTangent(outTangent, pos, sectorIndices[sectorIdx][edgeA]);
			int dot;
			
			if (((outTangent[0] ^ cushionDirs[sectorIdx][0]) & 0x8000000) != 0)
			{
				dot = -((int)((long)(-outTangent[0]) * cushionDirs[sectorIdx][0] >> 16));
			}
			else
			{
				dot = (int)((long)outTangent[0] * cushionDirs[sectorIdx][0] >> 16);
			}
			if (((outTangent[1] ^ cushionDirs[sectorIdx][1]) & 0x8000000) != 0)
			{
				dot += -((int)((long)(-outTangent[1]) * cushionDirs[sectorIdx][1] >> 16));
			}
			else
			{
				dot += (int)((long)outTangent[1] * cushionDirs[sectorIdx][1] >> 16);
			}
			if (dot < 0)
			{
				outTangent[0] = -outTangent[0];
				outTangent[1] = -outTangent[1];
			}
			return true;
		}
		if (collideSegment(pos, prevPos, currentPos, sectorIndices[sectorIdx][edgeB], 81920))
		{
			computeTangent(outTangent, pos, sectorIndices[sectorIdx][edgeB]);
			int dot;
			
			if (((outTangent[0] ^ cushionDirs[sectorIdx][0]) & 0x8000000) != 0)
			{
				dot = -((int)((long)(-outTangent[0]) * cushionDirs[sectorIdx][0] >> 16));
			}
			else
			{
				dot = (int)((long)outTangent[0] * cushionDirs[sectorIdx][0] >> 16);
			}
			if (((outTangent[1] ^ cushionDirs[sectorIdx][1]) & 0x8000000) != 0)
			{
				dot += -((int)((long)(-outTangent[1]) * cushionDirs[sectorIdx][1] >> 16));
			}
			else
			{
				dot += (int)((long)outTangent[1] * cushionDirs[sectorIdx][1] >> 16);
			}
			if (dot < 0)
			{
				outTangent[0] = -outTangent[0];
				outTangent[1] = -outTangent[1];
			}
			return true;
		}
		pos[0] = currentPos[0];
		pos[1] = currentPos[1];
		return false;
	}
	
	/**
	 * Does nothing and returns false until currentPos reaches a cushion line. A true return leaves
	 * the contact centre in pos and the tangent in outTangent.
	 */
	public static boolean resolveCollision(int[] pos, int[] outTangent, int[] prevPos, int[] currentPos)
	{
		int avx = currentPos[0] >= 0 ? currentPos[0] : -currentPos[0];
		int avy = currentPos[1] >= 0 ? currentPos[1] : -currentPos[1];
		
		if (avx >= 1455819 || avy >= 2939377)
		{
			int avx2 = prevPos[0] >= 0 ? prevPos[0] : -prevPos[0];
			int avy2 = prevPos[1] >= 0 ? prevPos[1] : -prevPos[1];
			int sectorIdx;
			
			if (avx2 < 1455819 && avy2 < 2939377)
			{
				int bestT = 16777216;
				sectorIdx = -1;
				offsetTmp[0] = currentPos[0] - prevPos[0];
				offsetTmp[1] = currentPos[1] - prevPos[1];
				int maxT = VectorMath.normalize2D(offsetTmp, offsetTmp) + 64;
				for (int i = 0; i < 4; i++)
				{
					int t = lineParam(cornerPoints[i], cushionDirs[i], prevPos, offsetTmp);
					
					if (t > 0 && t <= maxT)
					{
						if (t < bestT)
						{
							bestT = t;
							sectorIdx = i;
						}
					}
				}
				if (sectorIdx == -1)
				{
					return false;
				}
				if (((offsetTmp[0] ^ bestT) & 0x8000000) != 0)
				{
					closestPoint[0] = prevPos[0] + -((int)((long)(-offsetTmp[0]) * bestT >> 16));
				}
				else
				{
					closestPoint[0] = prevPos[0] + (int)((long)offsetTmp[0] * bestT >> 16);
				}
				if (((offsetTmp[1] ^ bestT) & 0x8000000) != 0)
				{
					closestPoint[1] = prevPos[1] + (-((int)((long)(-offsetTmp[1]) * bestT >> 16)));
				}
				else
				{
					closestPoint[1] = prevPos[1] + (int)((long)offsetTmp[1] * bestT >> 16);
				}
			}
			else
			{
				// For a move that starts already outside, clamps prevPos to 64 inside the lines
				// (1455819 - 64 = 1455755) and takes the sector from where prevPos lies.
				closestPoint[0] = prevPos[0] < -1455755 ? -1455755 : (prevPos[0] > 1455755 ? 1455755 : prevPos[0]);
				closestPoint[1] = prevPos[1] < -2939313 ? -2939313 : (prevPos[1] > 2939313 ? 2939313 : prevPos[1]);
				int absX = prevPos[0] < 0 ? -prevPos[0] : prevPos[0];
				int absY = prevPos[1] < 0 ? -prevPos[1] : prevPos[1];
				if (absX >= 1455819)
				{
					sectorIdx = prevPos[0] < 0 ? 0 : 1;
					if (absY < 189641)
					{
						return resolveCorner(pos, outTangent, sectorIdx, 1, 2, prevPos, currentPos);
					}
					if (absY > 2791921)
					{
						return resolveCorner(pos, outTangent, sectorIdx, 0, 3, prevPos, currentPos);
					}
					
				}
				else if (absX > 1308363)
				{
					sectorIdx = prevPos[1] < 0 ? 3 : 2;
					return resolveCorner(pos, outTangent, sectorIdx, 0, 1, prevPos, currentPos);
				}
				else
				{
					int dx = absX - 1455819;
					int dy = absY - 2939377;
					if ((dx < 0 ? -dx : dx) < (dy < 0 ? -dy : dy))
					{
						sectorIdx = prevPos[0] < 0 ? 0 : 1;
					}
					else
					{
						sectorIdx = prevPos[1] < 0 ? 3 : 2;
					}
				}
			}
			// Side lines test the middle jaws within 189641 of y = 0 and the corner jaws beyond
			// 2791921; between those, the straight line holds.
			if (sectorIdx == 0 || sectorIdx == 1)
			{
				int absClosest = closestPoint[1] < 0 ? -closestPoint[1] : closestPoint[1];
				if (absClosest < 189641)
				{
					return resolveCorner(pos, outTangent, sectorIdx, 1, 2, prevPos, currentPos);
				}
				if (absClosest > 2791921)
				{
					return resolveCorner(pos, outTangent, sectorIdx, 0, 3, prevPos, currentPos);
				}
				pos[0] = closestPoint[0];
				pos[1] = closestPoint[1];
				outTangent[0] = cushionDirs[sectorIdx][0];
				outTangent[1] = cushionDirs[sectorIdx][1];
				return true;
			}
			int absClosest = closestPoint[0] < 0 ? -closestPoint[0] : closestPoint[0];
			if (absClosest > 1308363)
			{
				return resolveCorner(pos, outTangent, sectorIdx, 0, 1, prevPos, currentPos);
			}
			pos[0] = closestPoint[0];
			pos[1] = closestPoint[1];
			outTangent[0] = cushionDirs[sectorIdx][0];
			outTangent[1] = cushionDirs[sectorIdx][1];
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the index of the nearest cushion line crossed forward from origin along dir and
	 * writes the crossing into result. With no crossing, it returns -1 and result lies 256 units
	 * along a unit dir.
	 */
	public static int nearestSegment(int[] result, int[] origin, int[] dir)
	{
		int minT = 16777216;
		int bestIdx = -1;
		
		for (int i = 0; i < 4; i++)
		{
			int t = lineParam(cornerPoints[i], cushionDirs[i], origin, dir);
			
			if (t > 0 && t < minT)
			{
				minT = t;
				bestIdx = i;
			}
		}
		if (((dir[0] ^ minT) & 0x8000000) != 0)
		{
			result[0] = origin[0] + -((int)((long)(-dir[0]) * minT >> 16));
		}
		else
		{
			result[0] = origin[0] + (int)((long)dir[0] * minT >> 16);
		}
		if (((dir[1] ^ minT) & 0x8000000) != 0)
		{
			result[1] = origin[1] + -((int)((long)(-dir[1]) * minT >> 16));
		}
		else
		{
			result[1] = origin[1] + (int)((long)dir[1] * minT >> 16);
		}
		return bestIdx;
	}
	
	/**
	 * Mirrors p across one cushion line in place. The numbering here differs from cushionDirs: 0
	 * is x = -1455819, 1 is y = 2939377, 2 is x = 1455819 and 3 is y = -2939377. For example, with
	 * edge 0 and x = -1400000, delta is 55819 and x becomes -1511638.
	 */
	public static void reflectEdge(int[] p, int edge)
	{
		switch (edge)
		{
			case 0:
				int delta = p[0] + 1455819;
				p[0] -= delta << 1;
				break;
			case 1:
				delta = 2939377 - p[1];
				p[1] += delta << 1;
				break;
			case 2:
				delta = 1455819 - p[0];
				p[0] += delta << 1;
				break;
			case 3:
				delta = 2939377 + p[1];
				p[1] -= delta << 1;
				break;
		}
	}
	
	/**
	 * Subtracts asinLookup of the normalised y from 4194304; a negative x mirrors the result to
	 * 16777216 minus that value. If magnitude returns 0 for a zero vector, the long division
	 * throws ArithmeticException.
	 */
	public static int angleOf(int[] dir)
	{
		int len = VectorMath.magnitude(dir);
		int angle = 4194304 - FixedMath2.asinLookup((int)(((long)dir[1] << 16) / len));
		
		if (dir[0] < 0)
		{
			angle = 16777216 - angle;
		}
		return angle;
	}
	
	/**
	 * Returns an even index for x ≤ 0 and an odd one for x > 0: 0 or 1 above y = 1585471, 4 or 5
	 * below -1585471, and 2 or 3 otherwise, with both bounds themselves counting as middle.
	 */
	public static int sectorOf(int[] pos)
	{
		int sector;
		
		if (pos[0] > 0)
		{
			if (pos[1] > 1585471)
			{
				sector = 1;
			}
			else if (pos[1] < -1585471)
			{
				sector = 5;
			}
			else
			{
				sector = 3;
			}
		}
		else if (pos[1] > 1585471)
		{
			sector = 0;
		}
		else if (pos[1] < -1585471)
		{
			sector = 4;
		}
		else
		{
			sector = 2;
		}
		return sector;
	}
}
