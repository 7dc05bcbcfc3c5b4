/*
 * Runs a live wallpaper that plays a looping animation of bitmap frames, centred on a black
 * background. The service gives each engine the app resources, and the engine decodes eleven
 * bitmaps once. The engine recomputes the centred origin when the surface size changes and redraws
 * on visibility, surface and offset changes. drawFrame draws the frame chosen by baseCount,
 * advances the counter and reposts itself every 250 ms through the Handler while visible. A tap
 * switches between the 28-step idle cycle and one of two 4-step sequences, and each switch
 * restarts the counter at zero.
 */
package net.seldeto.wallpaperfr;

import android.app.WallpaperManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.ArrayList;

public class WallpaperFR extends WallpaperService {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public Engine onCreateEngine() {
		
		return new WallpaperEngine(this.getResources());
	}

	public class WallpaperEngine extends Engine{
		
		private final Handler handler = new Handler();
		/**
		 * Each run draws one frame, and drawFrame books the next run, so this Runnable forms the
		 * animation loop.
		 */
		private final Runnable drawThread = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		/**
		 * Assumed frame size in pixels, used only to centre the image.
		 */
		final int bmdW = 450;
		final int bmdH = 580;

		/**
		 * Top-left corner for every frame; for example, a width of 1080 gives (1080-450)/2 = 315,
		 * and a surface smaller than the image gives a negative value.
		 */
		private int baseX;
		private int baseY;	
		
		private int width;
		private int height;
		
		/**
		 * drawFrame reads this list by position, so the add order matters: 0-4 are idle frames,
		 * 5-7 are tap sequence 1 and 8-10 are tap sequence 2.
		 */
		private ArrayList<Bitmap> charBaseAry = new ArrayList<Bitmap>();
		/**
		 * Step counter, ranging 0..27 in idle mode and 0..3 in tap mode.
		 */
		private int baseCount = 0;
		private boolean visible;
		private boolean tapFlag = false;
		
		int randomMaxNum = 2;
		int randomNum;

		/**
		 * コンストラクタ
		 * @param res　リソース
		 */
		public WallpaperEngine(Resources res) {
			super();

			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inScaled = false;// 画像の大きさを変更しないようにするため
			
			// bitmapオブジェクトを配列として保持する
			charBaseAry.add(BitmapFactory.decodeResource(res,R.drawable.f00, opt));
			charBaseAry.add(BitmapFactory.decodeResource(res,R.drawable.f01, opt));
			charBaseAry.add(BitmapFactory.decodeResource(res,R.drawable.f02, opt));
			charBaseAry.add(BitmapFactory.decodeResource(res,R.drawable.f01b, opt));
			charBaseAry.add(BitmapFactory.decodeResource(res,R.drawable.f02b, opt));
			
			charBaseAry.add(BitmapFactory.decodeResource(res,R.drawable.f10, opt));
			charBaseAry.add(BitmapFactory.decodeResource(res,R.drawable.f11, opt));
			charBaseAry.add(BitmapFactory.decodeResource(res,R.drawable.f12, opt));
			
			charBaseAry.add(BitmapFactory.decodeResource(res,R.drawable.f20, opt));
			charBaseAry.add(BitmapFactory.decodeResource(res,R.drawable.f21, opt));
			charBaseAry.add(BitmapFactory.decodeResource(res,R.drawable.f22, opt));
		}
		
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			handler.removeCallbacks(drawThread);
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			// The field is set before drawing because drawFrame reposts itself only while it is
			// true.
			this.visible = visible;
			if (visible) {
				drawFrame();
			} else {
				handler.removeCallbacks(drawThread);
			}
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			
			// 高さと幅をメンバ変数に入れておく
			this.width = width;
			this.height = height;
			
			this.baseX = (this.width - bmdW)/2;
			this.baseY = (this.height - bmdH)/2;
			
			drawFrame();
		}
		
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing the flag stops drawFrame from booking further runs.
			this.visible = false;
			handler.removeCallbacks(drawThread);
		}
		
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			// Each scroll draws at once, which also advances the animation by one step.
			drawFrame();
		}
		
		@Override
		public Bundle onCommand(String action, int x, int y, int z,
				Bundle extras, boolean resultRequested) {
			// Both branches reset the counter so the new mode starts from its first frame.
			if (action.equals(WallpaperManager.COMMAND_TAP)) {
				if (!tapFlag) {
					baseCount = 0;
					tapFlag = true;
					// Math.random()*2+1 lies in [1,3), so the cast gives 1 or 2, choosing which
					// tap sequence plays.
					randomNum = (int)(Math.random()*this.randomMaxNum+1);
				} else {
					baseCount = 0;
					tapFlag = false;
				}
			}
			return super.onCommand(action, x, y, z, extras, resultRequested);
		}

		/**
		 * 背景を黒で塗りつぶし、現在のコマの絵を描いて次の描画を予約する
		 */
		private void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = holder.lockCanvas();
			// lockCanvas gives null while the surface is not ready or already destroyed: draw
			// nothing and only book the next frame, as below.
			if (c == null) {
				handler.removeCallbacks(drawThread);
				if (visible) {
					handler.postDelayed(drawThread, 250L);
				}
				return;
			}
			c.drawColor(Color.BLACK);
			
			// 絵が切り替わる処理
			if (tapFlag) {
				// タップで切り替わった時の処理
				if (randomNum == 1) {
					// Counts 0,1,2,3 show images 5,6,7,6 and then loop, so the middle frame is
					// shown twice per cycle.
					switch (baseCount) {
					case 0:
						// 絵を描く (x,y,type)
						c.drawBitmap(charBaseAry.get(5), baseX, baseY, null);
						break;
					case 1:
					case 3:
						c.drawBitmap(charBaseAry.get(6), baseX, baseY, null);
						break;
					case 2:
						c.drawBitmap(charBaseAry.get(7), baseX, baseY, null);
						break;
					default:
						break;
					}
				} else if (randomNum == 2) {
					// タップで切り替わった時の処理
					switch (baseCount) {
					case 0:
						// 絵を描く (x,y,type)
						c.drawBitmap(charBaseAry.get(8), baseX, baseY, null);
						break;
					case 1:
					case 3:
						c.drawBitmap(charBaseAry.get(9), baseX, baseY, null);
						break;
					case 2:
						c.drawBitmap(charBaseAry.get(10), baseX, baseY, null);
						break;
					default:
						break;
					}
					
				}

				// After count 3 the counter wraps to 0, so the tap sequence repeats until the next
				// tap.
				baseCount++;
				if (baseCount>3) {
					baseCount = 0;
				}
				
			} else {
				// 通常形の処理
				switch (baseCount) {
				case 0:
				case 4:
				case 8:
				case 12:
				case 16:
				case 20:
				case 24:
					// 絵を描く (x,y,type)
					c.drawBitmap(charBaseAry.get(0), baseX, baseY, null);
					break;
				case 1:
				case 3:
				case 5:
				case 7:
				case 15:
				case 13:
				case 25:
				case 27:
					c.drawBitmap(charBaseAry.get(1), baseX, baseY, null);
					break;
				case 2:
				case 6:
				case 14:
				case 26:
					c.drawBitmap(charBaseAry.get(2), baseX, baseY, null);
					break;
				case 9:
				case 11:
				case 17:
				case 19:
				case 21:
				case 23:
					c.drawBitmap(charBaseAry.get(3), baseX, baseY, null);
					break;
				case 10:
				case 18:
				case 22:
					c.drawBitmap(charBaseAry.get(4), baseX, baseY, null);
					break;
				default:
					break;
				}
				
				baseCount++;
				
				// After count 27 the counter wraps, giving a 28-frame cycle of 7 seconds at 250 ms
				// per frame.
				if (baseCount>27) {
					baseCount = 0;
				}
			}
		
			// マネージャへキャンバスを返す
			holder.unlockCanvasAndPost(c);
			// とりあえず消す
			handler.removeCallbacks(drawThread);
			// ハンドラ遅延して再実行
			if (visible) {
				// The removeCallbacks call just above drops any run still queued from an earlier
				// call, so there is at most one pending run even when callbacks also call
				// drawFrame.
				handler.postDelayed(drawThread, 250L);
			}
		}
	}
}
