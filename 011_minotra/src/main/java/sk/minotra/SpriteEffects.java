package sk.minotra;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Simple particle effects drawn with the shared sprites in GraphicsResources.
 *
 * Each effect is an int[9] record kept in a IntArrayList:
 *   [0] frame
 *   [1] x, fixed point with 8 fractional bits
 *   [2] y, ditto
 *   [3] x velocity
 *   [4] y velocity
 *   [5] sprite index
 *   [6] frame count, or fade level for fading bursts
 *   [7] flags: 1 no animation, 2 move, 4 gravity, 8 fading burst,
 *       16 loop animation, 32 play backwards, 256 remove
 *   [8] set to 1 on spawn
 */
public final class SpriteEffects {

	private static int[] spriteIndexes = {0, 17};

	private static int[] effectParams = {22, 11};

	private static IntArrayList spriteList;

	private static Random random = new Random();

	public static void init()
	{
		spriteList = new IntArrayList();
	}

	// Eased interpolation from minval to maxval as t runs from 0 to tMax
	static int smoothLerp( int minval, int maxval, int t, int tMax )
	{
		int Square1024 = 0;
		int Result;
		int T = t;
		T = (T < 0) ? 0 : T;
		T = ( T > tMax) ? tMax : T;
		// t is clamped to 0..tMax first, and tMax must be nonzero. t = 0 gives minval, t = tMax/2
		// gives T = 512 and the midpoint, t = tMax gives maxval.
		T = (T << 10) / tMax;  // normalize, *= 1024 to fit on fixed-point sine function

		if (T >= 512) {
			T -= 512;
			Square1024 = 512 + (SpriteEffects.sineLookup(T << 1) >> 1);
		} else {
			Square1024 = 512 - (SpriteEffects.sineLookup( (512 - T) << 1) >> 1);
		}

		// The product must fit in an int, so maxval - minval must stay below about 2 million.
		Result = (maxval - minval) * Square1024;
		Result >>= 10;
		Result += minval;

		return Result;
	}

	// Spawns a fading sparkle burst at x, y
	public static void spawn( int type, int x, int y )
	{
		int[] spriteData;

		// Allocate sprite
		spriteData = new int[9];
		spriteList.add( spriteData );

		spriteData[8] = 1;

		// base setting
		spriteData[1] = ( x << 8 );
		spriteData[2] = ( y << 8 );

		// 11 is 1 | 2 | 8: no frame animation, moving with zero velocity, and a fading burst.
		spriteData[7] = effectParams[1]; // update flags

		spriteData[5] = spriteIndexes[1];
		int frameCount = GraphicsResources.sprites[spriteData[5]].getRawFrameCount();
		spriteData[0] = 0;   // frameCounter
		spriteData[6] = frameCount; // max frames

		// pick one of the neighbouring sprites at random
		spriteData[5] += randomFraction( 6 );

		// randomFraction(6) adds 0..5, so the sprite index ends up in 17..22.
		frameCount = GraphicsResources.sprites[spriteData[5]].getRawFrameCount();
		// Here [0] holds the frame count of the chosen sprite; render scales particle frames by
		// it.
		spriteData[0] = frameCount; // frameCounter
		// Update subtracts 32 per call, so the burst is flagged for removal on the 32nd update.
		spriteData[6] = 1024; // fade level
	}

	public static void update()
	{
		if (spriteList == null)
			return;

		int[] spriteRec;
		int updateId, poolId;
		int frameCount;



		// returns the number of records in the list
		int maxParticles = spriteList.size();
		for (poolId = 0; poolId < maxParticles; poolId++) {

			spriteRec = spriteList.get( poolId );

			// Anim
			updateId = spriteRec[7];
			// Flag 1 skips only the frame step; fading and moving still apply.
			if ( (updateId & 1) == 0) { // sprite record calls for an animation

				if ( (updateId & 0x20) == 0) {
					spriteRec[0]++; // framecounter
					frameCount = spriteRec[6];
					if (spriteRec[0] >= frameCount) {
						if ( (updateId & 16) != 0) {
							// repeat animation
							spriteRec[0] = 0; // framecounter
						} else {
							// Flag for destruction
							spriteRec[7] |= 256; // updateId
						}
					}

				} else {
					// play animation backward
					spriteRec[0]--; // framecounter
					// Backward play always wraps and never flags the record for removal.
					if (spriteRec[0] < 0)
						spriteRec[0] = spriteRec[6] - 1; // framecounter

				}
			}
			// Fade
			if ( (updateId & 8) != 0) {
				spriteRec[6] -= 32; // framemax
				if (spriteRec[6] <= 0)
					spriteRec[7] |= 256; // updateId
			}

			// Move
			if ( (updateId & 2) != 0) {
				spriteRec[1] += spriteRec[3]; // x += xvel
				spriteRec[2] += spriteRec[4]; // y += yvel
				// gravity
				if ( (updateId & 4) != 0) {
					// 64 with 8 fractional bits adds a quarter pixel per update to the y speed.
					spriteRec[4] += 64; //, yvel += gravity
				}

			}
		}


		// Walk backwards so a removal does not shift records still to be checked. Records flagged
		// in render are removed here on the next update.
		for (poolId = spriteList.size() - 1; poolId >= 0; poolId--) {
			if ( (spriteList.get(poolId)[7] & 256) != 0) //   updateId
				spriteList.removeAt( poolId);
		}
	}

	private static int drawCount;
	private static int skipCount;

	public static void render( Graphics g, int xOffset, int yOffset )
	{
		SpriteEffects.drawCount = 0;
		SpriteEffects.skipCount = 0;
		if (spriteList == null)
			return;

		int[] spriteRec;
		int updateId, poolId;
		int sprId, spriteFrame, frameMax;
		int poolMax;


		int burstAngle;
		int gPixelX, gPixelY;
		int burstRadius, burstSquaredRadius;
		int pixelFractionToPixel;
		int numParticles;
		int radiusRandom;
		int particleFrame;

		// returns the number of records in the list
		poolMax = spriteList.size();

		for (poolId = 0; poolId < poolMax; poolId++) {

			spriteRec = spriteList.get( poolId );

			updateId = spriteRec[7];

			// Flagged records are no longer drawn; update removes them.
			if ((updateId & 256) != 0) {	 // updateId
				continue;
			}

			gPixelX  = spriteRec[1] >> 8;
			gPixelY  = spriteRec[2] >> 8;

			if ( (updateId & 8) != 0) {
				// fading burst: the frame scattered as many random particles
				sprId = spriteRec[5]; spriteFrame = spriteRec[0]; frameMax = spriteRec[6];

				Graphics gg = g;
				// the burst widens as the fade level drops
				pixelFractionToPixel = SpriteEffects.sineLookup( 1024 - frameMax );
				// The radius grows from 0 at fade 1024 to a quarter of the screen width at fade 0.
				// At fade 512 on a 240 px wide screen it is 724 * 240 >> 12 = 42.
				burstRadius = (pixelFractionToPixel * GameScreen.screenWidth) >> 12;
				// Fold the fade level so the particle count peaks at fade 512, where sine(1024) >>
				// 2 gives 256 particles. At fade 1024 or 0 there are none.
				frameMax = ( frameMax > 512 ) ? ( 1024 - frameMax ) : frameMax;
				pixelFractionToPixel = SpriteEffects.sineLookup( frameMax << 1) >> 2;
				numParticles = pixelFractionToPixel;

				// Draw random particles

				Sprite particle = GraphicsResources.sprites[ sprId ];
				for (int i = 0; i < numParticles; i++) {

					// polar coords: low 10 bits give the angle, bits 10 and 11 the quadrant
					pixelFractionToPixel = SpriteEffects.randomFraction( 4096 );
					burstAngle = SpriteEffects.sineLookup( pixelFractionToPixel & 1023 );       // sin
					burstSquaredRadius = SpriteEffects.sineLookup( 1024 - (pixelFractionToPixel & 1023) );   // cos
					// flip up/down
					if ( (pixelFractionToPixel & 1024) != 0)
						burstAngle = -burstAngle;
					// flip left/right
					if ( (pixelFractionToPixel & 2048) != 0)
						burstSquaredRadius = -burstSquaredRadius;

					// random distance from the centre
					radiusRandom = SpriteEffects.randomFraction( 1024 );
					// Taking the sine of a uniform value pushes particles toward the rim; the
					// distance stays below burstRadius.
					pixelFractionToPixel = ( SpriteEffects.sineLookup( radiusRandom ) * burstRadius ) >> 10;
					burstAngle *= pixelFractionToPixel;
					burstAngle >>= 10;

					burstSquaredRadius *= pixelFractionToPixel;
					burstSquaredRadius >>= 10;

					// Draw particles

					particleFrame = spriteFrame * ( radiusRandom + SpriteEffects.randomFraction( 1024 ) );
					// radiusRandom plus another 0..1023 is at most 2046, so the frame stays below
					// the frame count held in [0].
					particleFrame >>= 11;

					particle.setPosition( gPixelX + burstAngle - (particle.getWidth() >> 1), gPixelY + burstSquaredRadius - (particle.getHeight() >> 1) );
					particle.setFrame( particleFrame);
					particle.paint(gg);
				}

			} else {
				Sprite sprite = GraphicsResources.sprites[spriteRec[5]];
				sprite.setPosition(gPixelX - (sprite.getWidth() >> 1), gPixelY - (sprite.getHeight() >> 1));
				sprite.setFrame(spriteRec[0]);
				sprite.paint(g);
			}
			// flag moving effects for removal once offscreen
			if ( (spriteRec[7] & 2) != 0 ) {
				if (gPixelX < -20	   // LEFT OF SCREEN
				    || gPixelX > GameScreen.screenWidth + 20 // RIGHT OF SCREEN
				    || gPixelY > GameScreen.screenHeight + 20)  // BELOW SCREEN (above is fine)
					spriteRec[7] |= 256; // updateId
			}

		}

	}

	private static int sineTable[] = {0, 50, 100, 150, 200, 249, 297, 345, 392, 438, 483, 526, 569,
	                                  610, 650, 688, 724, 759, 792, 822, 851, 878, 903, 926, 946, 964, 980, 993, 1004,
	                                  1013, 1019, 1023, 1024};

	// Quarter sine wave: angle 0..1024 maps to 0..1024
	private static int sineLookup( int angle )
	{
		int frac;
		int tidx;
		// angle must lie in 0..1024. At 1024 frac is 0, so tidx + 1 never passes the last entry.
		// For angle 40: 50 + (50 * 8 >> 5) = 62.
		tidx = angle >> 5;
		frac = angle & 31;
		angle = sineTable[tidx];
		if (frac > 0)
			angle += ( ( sineTable[tidx + 1] - sineTable[tidx] ) * frac ) >> 5;
		return angle;
	}

	public static int randomFraction( int max )
	{
		// Masking keeps the value in 0..1023 even for a negative nextInt, so the result is
		// 0..max-1; max 6 gives 0..5.
		int num = random.nextInt() & 1023;
		num *= max;
		return num >> 10;
	}
}
