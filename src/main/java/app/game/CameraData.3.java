package app.game;

import java.io.DataInputStream;
import java.io.IOException;

public final class CameraData extends Display2 implements Listener {
	public static Holder holder;
	public static String message = new String();
	public static int state = 1;
	private static String camPaths[], bgPaths[], bgcPaths[];
	private static int matrices[][][], indices[];
	private static int scaleA[], scaleB[], scaleC[];
	private static int cameraMatrices[][][], cameraScales[];

	// Reads the camera matrices and scales from /cameras.bin, then builds the per-view matrices,
	// scaling them with 16.16 fixed-point multiplies.
	private static void loadCameras() {
		DataInputStream is = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/cameras.bin"));
		try {
			cameraMatrices = new int[is.readInt()][4][3];
			cameraScales = new int[cameraMatrices.length];
			camPaths = new String[cameraMatrices.length];
			bgcPaths = new String[cameraMatrices.length];
			bgPaths = new String[cameraMatrices.length];
			for (int i = 0; i < cameraMatrices.length; i++) {
				for (int y = 0; y < 4; y++) {
					for (int x = 0; x < 3; x++) {
						cameraMatrices[i][y][x] = is.readInt();
						if (y == 3 && x == 2)
							cameraMatrices[i][y][x] -= 1867992;
					}
				}
				cameraScales[i] = is.readInt();
				camPaths[i] = new StringBuffer().append("/cam_").append(i).toString();
				bgcPaths[i] = new StringBuffer().append("/bgc_").append(i).append("a.png").toString();
				bgPaths[i] = new StringBuffer().append("/bg_").append(i).append("a.png").toString();
			}
		} catch (IOException e) {
		}
		cameraScales[0] = ((cameraScales[0] ^ FixedMath2.parseFixed("1.32"))
				& 0x8000000) == 0 ? ((int) ((long) cameraScales[0] * FixedMath2.parseFixed("1.32") >> 16))
				: -((int) ((long) (-cameraScales[0]) * FixedMath2.parseFixed("1.32") >> 16));
		cameraScales[1] = ((cameraScales[1] ^ FixedMath2.parseFixed("1.27"))
				& 0x8000000) == 0 ? ((int) ((long) cameraScales[1] * FixedMath2.parseFixed("1.27") >> 16))
				: -((int) ((long) (-cameraScales[1]) * FixedMath2.parseFixed("1.27") >> 16));
		cameraScales[2] = ((cameraScales[2] ^ FixedMath2.parseFixed("1.25"))
				& 0x8000000) == 0 ? ((int) ((long) cameraScales[2] * FixedMath2.parseFixed("1.25") >> 16))
				: -((int) ((long) (-cameraScales[2]) * FixedMath2.parseFixed("1.25") >> 16));
		cameraScales[3] = ((cameraScales[3] ^ FixedMath2.parseFixed("1.25"))
				& 0x8000000) == 0 ? ((int) ((long) cameraScales[3] * FixedMath2.parseFixed("1.25") >> 16))
				: -((int) ((long) (-cameraScales[3]) * FixedMath2.parseFixed("1.25") >> 16));
		cameraScales[4] = ((cameraScales[4] ^ FixedMath2.parseFixed("1.25"))
				& 0x8000000) == 0 ? ((int) ((long) cameraScales[4] * FixedMath2.parseFixed("1.25") >> 16))
				: -((int) ((long) (-cameraScales[4]) * FixedMath2.parseFixed("1.25") >> 16));
		for (int i = 0; i < indices.length; i++) {
			Renderer3D.copyMatrix(matrices[i], cameraMatrices[indices[i]]);
			switch (i) {
			case 8:
			case 9:
			case 10:
			case 12:
			case 17:
			case 18:
				matrices[i][0][0] = ((matrices[i][0][0] ^ scaleC[0])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][0][0] * scaleC[0] >> 16))
						: -((int) ((long) (-matrices[i][0][0]) * scaleC[0] >> 16));
				matrices[i][0][1] = ((matrices[i][0][1] ^ scaleC[1])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][0][1] * scaleC[1] >> 16))
						: -((int) ((long) (-matrices[i][0][1]) * scaleC[1] >> 16));
				matrices[i][0][2] = ((matrices[i][0][2] ^ scaleC[2])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][0][2] * scaleC[2] >> 16))
						: -((int) ((long) (-matrices[i][0][2]) * scaleC[2] >> 16));
				matrices[i][1][0] = ((matrices[i][1][0] ^ scaleC[0])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][1][0] * scaleC[0] >> 16))
						: -((int) ((long) (-matrices[i][1][0]) * scaleC[0] >> 16));
				matrices[i][1][1] = ((matrices[i][1][1] ^ scaleC[1])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][1][1] * scaleC[1] >> 16))
						: -((int) ((long) (-matrices[i][1][1]) * scaleC[1] >> 16));
				matrices[i][1][2] = ((matrices[i][1][2] ^ scaleC[2])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][1][2] * scaleC[2] >> 16))
						: -((int) ((long) (-matrices[i][1][2]) * scaleC[2] >> 16));
				matrices[i][2][0] = ((matrices[i][2][0] ^ scaleC[0])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][2][0] * scaleC[0] >> 16))
						: -((int) ((long) (-matrices[i][2][0]) * scaleC[0] >> 16));
				matrices[i][2][1] = ((matrices[i][2][1] ^ scaleC[1])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][2][1] * scaleC[1] >> 16))
						: -((int) ((long) (-matrices[i][2][1]) * scaleC[1] >> 16));
				matrices[i][2][2] = ((matrices[i][2][2] ^ scaleC[2])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][2][2] * scaleC[2] >> 16))
						: -((int) ((long) (-matrices[i][2][2]) * scaleC[2] >> 16));
				matrices[i][3][0] = ((matrices[i][3][0] ^ scaleC[0])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][3][0] * scaleC[0] >> 16))
						: -((int) ((long) (-matrices[i][3][0]) * scaleC[0] >> 16));
				matrices[i][3][1] = ((matrices[i][3][1] ^ scaleC[1])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][3][1] * scaleC[1] >> 16))
						: -((int) ((long) (-matrices[i][3][1]) * scaleC[1] >> 16));
				matrices[i][3][2] = ((matrices[i][3][2] ^ scaleC[2])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][3][2] * scaleC[2] >> 16))
						: -((int) ((long) (-matrices[i][3][2]) * scaleC[2] >> 16));
				break;
			case 4:
			case 6:
			case 7:
			case 19:
				matrices[i][1][0] = ((matrices[i][1][0] ^ scaleA[0])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][1][0] * scaleA[0] >> 16))
						: -((int) ((long) (-matrices[i][1][0]) * scaleA[0] >> 16));
				matrices[i][1][1] = ((matrices[i][1][1] ^ scaleA[1])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][1][1] * scaleA[1] >> 16))
						: -((int) ((long) (-matrices[i][1][1]) * scaleA[1] >> 16));
				matrices[i][1][2] = ((matrices[i][1][2] ^ scaleA[2])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][1][2] * scaleA[2] >> 16))
						: -((int) ((long) (-matrices[i][1][2]) * scaleA[2] >> 16));
				matrices[i][2][0] = ((matrices[i][2][0] ^ scaleA[0])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][2][0] * scaleA[0] >> 16))
						: -((int) ((long) (-matrices[i][2][0]) * scaleA[0] >> 16));
				matrices[i][2][1] = ((matrices[i][2][1] ^ scaleA[1])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][2][1] * scaleA[1] >> 16))
						: -((int) ((long) (-matrices[i][2][1]) * scaleA[1] >> 16));
				matrices[i][2][2] = ((matrices[i][2][2] ^ scaleA[2])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][2][2] * scaleA[2] >> 16))
						: -((int) ((long) (-matrices[i][2][2]) * scaleA[2] >> 16));
				// row 0 becomes the cross product of rows 1 and 2
				matrices[i][0][0] = ((matrices[i][1][1] ^ matrices[i][2][2])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][1][1] * matrices[i][2][2] >> 16))
						: -((int) ((long) (-matrices[i][1][1]) * matrices[i][2][2] >> 16));
				matrices[i][0][0] -= ((matrices[i][1][2] ^ matrices[i][2][1])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][1][2] * matrices[i][2][1] >> 16))
						: -((int) ((long) (-matrices[i][1][2]) * matrices[i][2][1] >> 16));
				matrices[i][0][1] = ((matrices[i][1][2] ^ matrices[i][2][0])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][1][2] * matrices[i][2][0] >> 16))
						: -((int) ((long) (-matrices[i][1][2]) * matrices[i][2][0] >> 16));
				matrices[i][0][1] -= ((matrices[i][1][0] ^ matrices[i][2][2])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][1][0] * matrices[i][2][2] >> 16))
						: -((int) ((long) (-matrices[i][1][0]) * matrices[i][2][2] >> 16));
				matrices[i][0][2] = ((matrices[i][1][0] ^ matrices[i][2][1])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][1][0] * matrices[i][2][1] >> 16))
						: -((int) ((long) (-matrices[i][1][0]) * matrices[i][2][1] >> 16));
				matrices[i][0][2] -= ((matrices[i][1][1] ^ matrices[i][2][0])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][1][1] * matrices[i][2][0] >> 16))
						: -((int) ((long) (-matrices[i][1][1]) * matrices[i][2][0] >> 16));
				matrices[i][3][0] = ((matrices[i][3][0] ^ scaleA[0])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][3][0] * scaleA[0] >> 16))
						: -((int) ((long) (-matrices[i][3][0]) * scaleA[0] >> 16));
				matrices[i][3][1] = ((matrices[i][3][1] ^ scaleA[1])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][3][1] * scaleA[1] >> 16))
						: -((int) ((long) (-matrices[i][3][1]) * scaleA[1] >> 16));
				matrices[i][3][2] = ((matrices[i][3][2] ^ scaleA[2])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][3][2] * scaleA[2] >> 16))
						: -((int) ((long) (-matrices[i][3][2]) * scaleA[2] >> 16));
				break;
			case 11:
			case 13:
			case 14:
			case 16:
				matrices[i][1][0] = ((matrices[i][1][0] ^ scaleB[0])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][1][0] * scaleB[0] >> 16))
						: -((int) ((long) (-matrices[i][1][0]) * scaleB[0] >> 16));
				matrices[i][1][1] = ((matrices[i][1][1] ^ scaleB[1])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][1][1] * scaleB[1] >> 16))
						: -((int) ((long) (-matrices[i][1][1]) * scaleB[1] >> 16));
				matrices[i][1][2] = ((matrices[i][1][2] ^ scaleB[2])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][1][2] * scaleB[2] >> 16))
						: -((int) ((long) (-matrices[i][1][2]) * scaleB[2] >> 16));
				matrices[i][2][0] = ((matrices[i][2][0] ^ scaleB[0])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][2][0] * scaleB[0] >> 16))
						: -((int) ((long) (-matrices[i][2][0]) * scaleB[0] >> 16));
				matrices[i][2][1] = ((matrices[i][2][1] ^ scaleB[1])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][2][1] * scaleB[1] >> 16))
						: -((int) ((long) (-matrices[i][2][1]) * scaleB[1] >> 16));
				matrices[i][2][2] = ((matrices[i][2][2] ^ scaleB[2])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][2][2] * scaleB[2] >> 16))
						: -((int) ((long) (-matrices[i][2][2]) * scaleB[2] >> 16));
				// row 0 becomes the cross product of rows 1 and 2
				matrices[i][0][0] = ((matrices[i][1][1] ^ matrices[i][2][2])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][1][1] * matrices[i][2][2] >> 16))
						: -((int) ((long) (-matrices[i][1][1]) * matrices[i][2][2] >> 16));
				matrices[i][0][0] -= ((matrices[i][1][2] ^ matrices[i][2][1])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][1][2] * matrices[i][2][1] >> 16))
						: -((int) ((long) (-matrices[i][1][2]) * matrices[i][2][1] >> 16));
				matrices[i][0][1] = ((matrices[i][1][2] ^ matrices[i][2][0])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][1][2] * matrices[i][2][0] >> 16))
						: -((int) ((long) (-matrices[i][1][2]) * matrices[i][2][0] >> 16));
				matrices[i][0][1] -= ((matrices[i][1][0] ^ matrices[i][2][2])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][1][0] * matrices[i][2][2] >> 16))
						: -((int) ((long) (-matrices[i][1][0]) * matrices[i][2][2] >> 16));
				matrices[i][0][2] = ((matrices[i][1][0] ^ matrices[i][2][1])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][1][0] * matrices[i][2][1] >> 16))
						: -((int) ((long) (-matrices[i][1][0]) * matrices[i][2][1] >> 16));
				matrices[i][0][2] -= ((matrices[i][1][1] ^ matrices[i][2][0])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][1][1] * matrices[i][2][0] >> 16))
						: -((int) ((long) (-matrices[i][1][1]) * matrices[i][2][0] >> 16));
				matrices[i][3][0] = ((matrices[i][3][0] ^ scaleB[0])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][3][0] * scaleB[0] >> 16))
						: -((int) ((long) (-matrices[i][3][0]) * scaleB[0] >> 16));
				matrices[i][3][1] = ((matrices[i][3][1] ^ scaleB[1])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][3][1] * scaleB[1] >> 16))
						: -((int) ((long) (-matrices[i][3][1]) * scaleB[1] >> 16));
				matrices[i][3][2] = ((matrices[i][3][2] ^ scaleB[2])
						& 0x8000000) == 0 ? ((int) ((long) matrices[i][3][2] * scaleB[2] >> 16))
						: -((int) ((long) (-matrices[i][3][2]) * scaleB[2] >> 16));
				break;
			default:
				break;
			}
		}
	}
}
