package app.game;

import javax.microedition.lcdui.Graphics;

public final class CameraData extends GameBase implements ScreenListener {
   public static PoolGame controller;
   public static boolean active = false;
   
   public static int currentPlayer = 0;
   public static int selectedIndex = -1;

   public static int inningsCount = 0;

   public static ImageSetLoader ballAnims;

   
   
   private static boolean mirrorX = false;
   private static boolean halfSizeStripes = false;
   private static SpriteGroup[] barSprites = new SpriteGroup[2];

   public static BitmapFont font;
   
   // Player labels
   private static String[] playerNames = {
       "P-ONE",
       "P-TWO",
       "P-THREE",
       "P-FOUR",
       "P-FIVE",
       "P-SIX",
       "P-SEVEN",
       "P-EIGHT"
   };

   public static int currentTurn = 1;

   public static FlowLayout foulPanel;

   public static boolean highlighted = false;

   public static int shotCount = 0;

   public static int aimMode = 0;

    public static boolean enabled = true;

   public static int cameraMode = 1;

   public static int aimTimer = 0;

   private static int[][] matrix;
   public static int offsetX;
   public static int centerOffset;

   
   private final int barHeight = scaleYValue(6);

   
   private final Rect meterRect2 = new Rect(
       scaleXValue(4),
       scaleYValue(95),
       scaleXValue(12),
       barHeight * 3 + 1);                  // height of 3 bars
   


   public static String[] playerLabels;
   private static String scoreText;

   public static int[] labelIds;
   private static int scoreId;


   private static int[] tmpPoint;
   private static int[] tmpLineA;
   private static int[] tmpLineB;





   private static int[][] cushionShapes;
   private static int[][] cueTransformed;
   private static int[] depths;


   private static int[] ballAnimFrames;
   private static int[] ballAlpha;
   public static int[][] ballCoords;
   private static int[] tmpVec2;

   
   private int[] outVec = new int[3];
   private int[] crossVec = new int[3];
   private int[] relVec = new int[3];

   private static int[] axisA;
   private static int[] axisB;
   private static int[] normal;


   
   private void drawPowerMeter(Graphics g)
	   {
	      // --- compute meter level, capped by the aim timer ---
	      int level;
	      if (aimMode == 0)
	      {
	         int dist = (offsetX + centerOffset) < 0 ? -(offsetX + centerOffset) : (offsetX + centerOffset);
	         if (dist < 0) dist = -dist;

	         level = (dist << 16) / meterRect2.height;
	         if (level > aimTimer) level = aimTimer;
	       
	      }
	      else
	      {
	         level = aimTimer;
	      }
	      meterRect2.x = (short)lerp(level, -meterRect2.width, scaleXValue(4));
	      
	      meterRect2.width = (short)(barSprites[0].getWidth(0) - 6);
	      drawMeter(g, meterRect2);

	      if (highlighted && PoolStarGame.musicOn && cameraMode == 0 && controller.stateTicks < 5 * (65536))
	      {
	         ColorUtil.setColor(g, 0xFFFF00);
	         g.drawRect(
	            meterRect2.x - scaleXValue(3),
	            meterRect2.y - scaleYValue(8),
	            meterRect2.width + scaleXValue(6),
	            meterRect2.height + scaleYValue(16)
	         );
	      }

	      // --- Determine filled slots ---
	      int slots = shotCount + 1;

	      // --- Ensure clip correct ---
	      if (SpriteGroup.clipReset)
	      {
	         g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
	         SpriteGroup.clipReset = false;
	      }

	      // --- Draw 3 slots, bottom to top ---
	      for (int i = 0; i < 3; i++)
	      {
	         int fillARGB;
	         int ringARGB;
	         boolean active = (i < slots);

	         if (active)
	         {
	            // filled colors
	            switch (i)
	            {
	               case 0: fillARGB = 0x7FFF00; ringARGB=0x3F7F00; break; // GREEN
	               case 1: fillARGB = 0xFFFF00; ringARGB=0x7F7F00;break; // YELLOW
	               case 2: fillARGB = 0xFFAF00; ringARGB=0x7F5F00; break; // ORANGE
	               default: fillARGB = 0; ringARGB=0; break;
	            }
	         }
	         else
	         {
	            // empty colors
	            fillARGB = 0x3F3F3F; ringARGB = 0x1F1F1F;
	         }

	         // Draw border
	         ColorUtil.setColor(g, ringARGB);
	         g.drawRect(
	            meterRect2.x,
	            meterRect2.y + (3-i-1) * barHeight,
	            meterRect2.width - 1,
	            barHeight
	         );

	         // Fill
	         ColorUtil.setColor(g, fillARGB);
	         g.fillRect(
	            meterRect2.x + 1,
	            meterRect2.y + (3-i-1) * barHeight + 1,
	            meterRect2.width - 2,
	            barHeight - 1
	         );
	      }

	     
	   }
   
   public static void drawTriangle(
		   Graphics g,
		   int x1, int y1,
		   int x2, int y2,
		   int x3, int y3,
		   int argb)
		{
		   if (SpriteGroup.clipReset)
		   {
		      g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
		      SpriteGroup.clipReset = false;
		   }

		   // --- Draw triangle ---
		   ColorUtil.setColor(g, argb);


            
		   ColorUtil.drawTriangle(g, x1, y1, x2, y2, x3, y3);

		   ColorUtil.setColor(g, 0x0);
		   g.drawLine(x1, y1, x2, y2);
		   g.drawLine(x2, y2, x3, y3);
		   g.drawLine(x3, y3, x1, y1);
		}

private static void showFoulMessage(Graphics graphics, int top, int lineHeight, int line)
{
   String line1 = "FOUL!";
   String line2 = "";
   String line3 = "";

   switch (PoolGame.tableFoul) {
      case 2:
         line2 = "SCRATCH";
         break;
      case 1:
         line2 = "MISS";
         break;
      case 4:
         line2 = "HIT";
         line3 = "ILLEGAL BALL";
         break;
      case 3:
         line2 = "POTTED";
         line3 = "ILLEGAL BALL";
         break;
      case 6:
         line2 = "DIDN'T HIT";
         line3 = "CUSHION";
         break;
      case 5:
         line1 = "FOUL";
         line2 = "ILLEGAL BREAK";
         break;
      case 7:
    	  line2 = "FOUL ON " + (currentPlayer == 2 ? "9" : "8");
    	  break;
      case 8:
    	  line2 = "DID NOT";
          line3 = "NOMINATE";
   }

   // Lines appear one after another as the state time advances
   if (cameraMode == 2 || controller.stateTicks > 0x4000) {
     
       drawCentered(graphics, font, line1, top + lineHeight * line);
   }
   
   if (cameraMode == 2 || controller.stateTicks > 0x5555) {
       drawCentered(graphics, font, line2, top + lineHeight * (line + 1));
   }

   if (cameraMode == 2 || controller.stateTicks > 0x8000) {
       if (PoolGame.tableFoul == 5)
       {
           foulPanel.paint(graphics);
       }
       else
       {
           drawCentered(graphics, font, line3, top + lineHeight * (line + 2));
       
       }
   }

}
   private static void setPlayerNames()
   {
	   if (PoolGame.playMode == 0)
	   {
	       playerLabels[0] = playerNames[PoolGame.currentPlayer ];
	   }
	   else
	   {
		   playerLabels[0] = "VINNY"; 
		   
	   }
	   
	   if (PoolStarGame.gameMode == 2)
	   {
		   playerLabels[1] = "";
	   }
	   else if (PoolGame.playMode == 1) 
	   {
		   if (PoolStarGame.gameMode == 4)
		   {
			   playerLabels[1] = "REPLAY";
		
		   }
		   else
		   {
			   playerLabels[1] = Strings.levelNames[PoolGame.levelIndex];
		   }
	   }
	   else if (PoolGame.playMode == 0)
	   {
		   if (PoolGame.turnMode == 1)
		   {
			   playerLabels[1] = "PRACTICE";
		   }
		   else
		   {
			   int oppIndex = 1;
			   
			   if (currentPlayer == 4)
			   {
			       oppIndex = PoolGame.nextPlayer();
			   }
			   
			   playerLabels[1] =playerNames[oppIndex];
		   }
	   }
	   labelIds[0] = ScreenManager.smallFont.measureWidth(playerLabels[0]);
	   labelIds[1] = ScreenManager.smallFont.measureWidth(playerLabels[1]);
   }

   public static void updateScoreText() {
	   int s1 = PoolGame.playerScore[0];
	   int s2 = PoolGame.playerScore[1];
	   
	   boolean playerTurn = PoolGame.currentPlayer == 0;
	   if (currentPlayer == 4)
	   {
		      playerTurn = true;
		      s1 = PoolGame.playerScore[PoolGame.currentPlayer];
		      
		      int oppIndex = PoolGame.nextPlayer();
		      s2 = PoolGame.playerScore[oppIndex];

		   
	   }
	   
	   if (playerTurn) {
		   scoreText = ">" + s1 + " - " + s2;
		   
	   } else {
		   scoreText = "" + s1 + " - " + s2 + "<";
		   
	   }

	   scoreId = ScreenManager.smallFont.measureWidth(scoreText);
	}
   private static void drawCircle(
	        Graphics g,
	        int cx, int cy,
	        int camZ,
	        int radius,
	        int argb)
	{
	    ColorUtil.setColor(g, argb);

	    int idx = 0;
	    for (int a = 0; a < 17; a++)
	    {
	    int angle = FixedMath.toFixed(a<<4);
	        int ca = FixedMath.cosLookup(angle);
	        int sa = FixedMath.cosLookup(angle + 0x400000);

	        tmpPoint[0] = cx + FixedMath.mul(ca, radius);
	        tmpPoint[1] = cy + FixedMath.mul(sa, radius);
	        tmpPoint[2] = camZ;

	        Renderer3D.projectVertex(cueTransformed[idx], tmpPoint);

	        if (a > 0)
	        {
	            g.drawLine(
	               FixedMath.toPixel(cueTransformed[idx][0]),
	               FixedMath.toPixel(cueTransformed[idx][1]),
	               FixedMath.toPixel(cueTransformed[1 - idx][0]),
	               FixedMath.toPixel(cueTransformed[1 - idx][1])   
	            );
	        }

	        idx = 1 - idx;
	    }
	}
	private static void drawSegment(
	        Graphics g,
	        int[] p0, int[] p1,
	        int argb)
	{
	    ColorUtil.setColor(g, argb);

	    tmpLineA[0] = p0[0];
	    tmpLineA[1] = p0[1];
	    tmpLineA[2] = 0x14000;

	    tmpLineB[0] = p1[0];
	    tmpLineB[1] = p1[1];
	    tmpLineB[2] = 0x14000;

	    if (Renderer3D.clipEdge(cueTransformed, tmpLineA, tmpLineB) == 2)
	    {
	        g.drawLine(
	           FixedMath.toPixel(cueTransformed[0][0]),
	           FixedMath.toPixel(cueTransformed[0][1]),
	           FixedMath.toPixel(cueTransformed[1][0]),
	           FixedMath.toPixel(cueTransformed[1][1])
	        );
	    }
	}
	private static void drawCushions(
	        Graphics g,
	        int[][] shape,
	        int dist,
	        int count )
	{
	    int idx = 0;
	    int limit = count < 0 ? 0 : (count > shape.length ? shape.length : count);
	    int skip = 0 > limit - 1 ? limit - 1 : 0;

	    for (int i = skip; i < limit; i++)
	    {

	        Renderer3D.projectVertex(cueTransformed[idx], shape[i]);
	        depths[idx] = Renderer3D.depthCalc.magnitude(shape[i]);

	        // Only draw segments whose both ends lie beyond the near plane
	        if (i > skip
	            && depths[idx] > Renderer3D.nearPlane
	            && depths[1 - idx] > Renderer3D.nearPlane)
	        {
	            ColorUtil.setColor(g, 0x9D90D6);
	            Renderer3D.drawLine(
	            		g,
	               FixedMath.toPixel(cueTransformed[idx][0]) - 1,
	               FixedMath.toPixel(cueTransformed[idx][1]),
	               FixedMath.toPixel(cueTransformed[1 - idx][0]) - 1,
	               FixedMath.toPixel(cueTransformed[1 - idx][1])
	            );

	            Renderer3D.drawLine(
	            		g,
	               FixedMath.toPixel(cueTransformed[idx][0]) + 1,
	               FixedMath.toPixel(cueTransformed[idx][1]),
	               FixedMath.toPixel(cueTransformed[1 - idx][0]) + 1,
	               FixedMath.toPixel(cueTransformed[1 - idx][1])
	            );
	            ColorUtil.setColor(g, 0xE3F4D8);
	            Renderer3D.drawLine(
	            		g,
	          	       FixedMath.toPixel(cueTransformed[idx][0]),
	          	         FixedMath.toPixel(cueTransformed[idx][1]),
	          	        FixedMath.toPixel(cueTransformed[1 - idx][0]),
	          	        FixedMath.toPixel(cueTransformed[1 - idx][1])
	          	    );
	        }

	        cueTransformed[1 - idx][0] = cueTransformed[idx][0];
	        cueTransformed[1 - idx][1] = cueTransformed[idx][1];
	        depths[1 - idx] = depths[idx];
	        idx = 1 - idx;
	    }
	}
	private static void initProjectionTable()
	{
		int scaleY = 0x7D243;
	    int center = 1585471;
	    int ratio = (int)(549755813888L / (8 << 16));

	    for (int i = 0; i <= 8; i++)
	    {
	        int t = FixedMath.toFixed(i);
	        int s = FixedMath.mul(t, ratio);
	        int cosVal = FixedMath.cosLookup(0x400000 + FixedMath.mul(t, ratio));
	        int sinVal = FixedMath.cosLookup(s + 0x400000 + 0x400000);

	        cushionShapes[i][0] = FixedMath.mul(cosVal, scaleY);
	        cushionShapes[i][1] = FixedMath.mul(sinVal, scaleY) - center;
	        cushionShapes[i][2] = 0;
	    }
	}
	
	

	
	// Picks the sprite frame and variant of a ball from its orientation relative to the camera
	private void updateBallState(int ball)	
	{


		int[] out;

		int[] inVec = PoolGame.ballPos[ball];
		int[] accum = ballCoords[ball];
		
		
		out = tmpVec2;

		{
		    int vx, vy, vz;

		    relVec[0] = inVec[0] - matrix[3][0];
		    relVec[1] = inVec[1] - matrix[3][1];
		    relVec[2] = inVec[2] - matrix[3][2];
		    VectorMath.normalize(relVec, relVec);
		    vx = relVec[0]; vy = relVec[1]; vz = relVec[2];

		    crossVec[0] = FixedMath.mul(matrix[1][1], vz) - FixedMath.mul(matrix[1][2], vy);
		    crossVec[1] = FixedMath.mul(matrix[1][2], vx) - FixedMath.mul(matrix[1][0], vz);
		    crossVec[2] = FixedMath.mul(matrix[1][0], vy) - FixedMath.mul(matrix[1][1], vx);

		    outVec[0] = FixedMath.mul(vy, crossVec[2]) - FixedMath.mul(vz, crossVec[1]);
		    outVec[1] = FixedMath.mul(vz, crossVec[0]) - FixedMath.mul(vx, crossVec[2]);
		    outVec[2] = FixedMath.mul(vx, crossVec[1]) - FixedMath.mul(vy, crossVec[0]);
		}

		out[0] =
		    FixedMath.mul(accum[0], crossVec[0]) +
		    FixedMath.mul(accum[1], outVec[0]) +
		    FixedMath.mul(accum[2], relVec[0]);

		out[1] =
		    FixedMath.mul(accum[0], crossVec[1]) +
		    FixedMath.mul(accum[1], outVec[1]) +
		    FixedMath.mul(accum[2], relVec[1]);

		out[2] =
		    FixedMath.mul(accum[0], crossVec[2]) +
		    FixedMath.mul(accum[1], outVec[2]) +
		    FixedMath.mul(accum[2], relVec[2]);

		out = tmpVec2;

		{
		    VectorMath.normalize2D(normal, out);

		    int da = FixedMath.abs(
		        FixedMath.mul(normal[0], axisA[0]) +
		        FixedMath.mul(normal[1], axisA[1]));

		    int db = FixedMath.abs(
		        FixedMath.mul(normal[0], axisB[0]) +
		        FixedMath.mul(normal[1], axisB[1]));

		    int row, col;

		    if (db > 46341)
		    {
		        row = FixedMath.toInt((65536 - da)<<2);
		        row = row < 0 ? 0 : (row > 3 ? 3 : row);
		    }
		    else
		    {
		        row = 4 + FixedMath.toInt((da << 2));
		        row = row < 4 ? 4 : (row > 7 ? 7 : row);
		    }

		    col = 0;
		    	if (!mirrorX)
		    	{
		        normal[0] = out[2];
		        normal[1] = out[0];
		        VectorMath.normalize2D(normal, normal);

		        da = FixedMath.abs(
		            FixedMath.mul(normal[0], axisA[0]) +
		            FixedMath.mul(normal[1], axisA[1]));

		        db = FixedMath.abs(
		            FixedMath.mul(normal[0], axisB[0]) +
		            FixedMath.mul(normal[1], axisB[1]));

		        if (db > 46341)
		        {
		            col = 4 + FixedMath.toInt((da * 3));
		            col = col < 4 ? 4 : (col > 6 ? 6 : col);
		        }
		        else
		        {
		            col = FixedMath.toInt(65536 - da << 2);
		            col = col < 0 ? 0 : (col > 3 ? 3 : col);
		        }
		    }

		    int frameIndex;

		    if (halfSizeStripes)
		    {
		        frameIndex = row;
		    }
		    else
		    {	int frameRow = row;
		    	int frameCol = col;
		    	if (frameRow >= 4)
		    	{
		    		frameRow -= 4;
		    	}
		    	if (frameCol >= 4)
		    	{
		    		frameCol = 8 - frameCol - 1;
		    	}
		        frameIndex = (frameRow << 2) + frameCol;
		    }

		    ballAnimFrames[ball] = frameIndex;


		    ballAlpha[ball] =
		        halfSizeStripes ? 0 :
		        (row >= 4 && col >= 4) ? 6 :
		        (row >= 4) ? 5 :
		        (col >= 4) ? 3 : 0;
		}
	}
}
