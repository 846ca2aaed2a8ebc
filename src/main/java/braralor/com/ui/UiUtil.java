/*
 * Static UI helpers that share the context, main-thread handler and display metrics stored by
 * setContext. They cover audio playback through reused or one-shot MediaPlayers, resource and
 * asset URIs, dp/px conversion, status bar padding, toasts, soft keyboard toggling, color-matrix
 * bitmap tinting in ImageRender, chained property animations in EasyAnims, and SharedPreferences
 * reads and writes. setContext must run before any method that reads context, mainHandler or
 * display, or those calls fail with a NullPointerException.
 */
package braralor.com.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.LinkedList;

import braralor.com.data.CoreData;
import braralor.com.utils.TaskPool;
import braralor.com.utils.Util;

public final class UiUtil {
	
	private final static String TAG = UiUtil.class.getSimpleName();
	
	//*****************************************************************
	// Activity Context
	//*****************************************************************
	private static Context			context		= null;
	/**
	 * Bound to the main looper of the context given to setContext; the Toast overloads without an
	 * Activity post through it and silently skip the toast while it is still null.
	 */
	private static Handler mainHandler = null;
	public final static String localString( int strId ){
		return context.getString(strId);
	}
	
	/**
	 * The only place context, mainHandler and display are set, so the metric getters below see the
	 * display metrics object taken at this call.
	 */
	public final static void setContext( Context cont ){
		context = cont;
		mainHandler = new Handler(context.getMainLooper());
		display = context.getResources().getDisplayMetrics();
	}
	
	
	//*****************************************************************
    // Resource Player
    //*****************************************************************
	private final static MediaPlayer rscPlayer = new MediaPlayer();
	static{
		// Runs once at class load; PlayAudioOverlay resets this player on each call, so this line
		// is the stream type setting in place for it.
		rscPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}
	/**
	 * One shared player, so each call stops and replaces whatever the previous call was playing.
	 * prepare() is synchronous and blocks the calling thread; failures are only printed and the
	 * call returns quietly.
	 */
	public static void PlayAudioOverlay( int rsc ){
		try {
			rscPlayer.stop();
			rscPlayer.reset();
			rscPlayer.setDataSource(context, RscUri(rsc));
			rscPlayer.prepare();
			rscPlayer.start();
		} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same as PlayAudioOverlay but queued on the default TaskPool, keeping the blocking prepare
	 * off the caller's thread.
	 */
	public static void PlayAudioOverlayBg( final int rsc ){
		TaskPool.DefTaskPool().PushTask(new Runnable() {
			@Override
			public void run() {
				UiUtil.PlayAudioOverlay(rsc);
			}
		});
	}
	/**
	 * Builds a new player per call, so several sounds can overlap; the completion listener resets
	 * and releases each one once it finishes playing.
	 */
	public static void PlayAudio( int rsc ){
		final MediaPlayer player = MediaPlayer.create(context, rsc);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				player.reset();
				player.release();
			}
		});
		player.start();
	}
	public final static Uri AssertUri( String subPath ){
		return Uri.parse("file:///android_asset/" + subPath );
	}
	private static String rsc_dir = null;
	private static Object rsc_dir_lock = new Object();
	private final static String RscDir(){
		if( rsc_dir == null ){
			synchronized(rsc_dir_lock){
				if( rsc_dir == null )
					rsc_dir = "android.resource://" + context.getPackageName();
			}
		}
		return rsc_dir;
	}
	/**
	 * Appends the numeric resource id to the prefix, giving a URI that MediaPlayer.setDataSource
	 * can open, as PlayAudioOverlay does.
	 */
	public final static Uri RscUri( int rsc ){
		return Uri.parse(RscDir() + "/" + rsc);
	}
	public final static Uri RscUri( String subPath ){
		return Uri.parse(RscDir() + "/" + subPath);
	}
	
	//*****************************************************************
    // File Player
    //*****************************************************************
	private final static MediaPlayer filePlayer = new MediaPlayer();
	/**
	 * Shares filePlayer with PlayAudio(String), so either overload cuts off the other's track; a
	 * null uri does nothing and errors are only printed.
	 */
	public static void PlayAudio( Uri uri ){
		if( uri != null ){
			try {
				filePlayer.reset();
				filePlayer.setDataSource(context, uri);
				filePlayer.prepare();
				filePlayer.start();
			} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Same flow as the Uri overload, but opens a filesystem path directly without needing context.
	 */
	public static void PlayAudio( String path ){
		if( path != null ){
			try {
				filePlayer.reset();
				filePlayer.setDataSource(path);
				filePlayer.prepare();
				filePlayer.start();
			} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	//*****************************************************************
    // Display/Screen
    //*****************************************************************
	private static DisplayMetrics display;
	/**
	 * Raw pixel size taken from the metrics stored by setContext.
	 */
	public final static Point ScreenPx( ){
		return new Point( display.widthPixels, display.heightPixels );
	}
	/**
	 * Divides by density and truncates, e.g. 1080 px at density 2.75 gives 392.7, stored as 392.
	 */
	public final static Point ScreenDp(){
		return new Point( (int)( display.widthPixels / display.density ), (int)(display.heightPixels / display.density) );
	}
	public final static double Px2Dp( double px ){
		return px / display.density;
	}
	public final static double Dp2Px( double dp ){
		return dp * display.density;
	}
	
	/**
	 * Rounds to nearest instead of truncating: 10 dp at density 2.75 gives 27.5 + 0.5 = 28. Reads
	 * fresh metrics from context rather than the stored display.
	 */
	public static int getPx( int dimensionDp ) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dimensionDp * density + 0.5f);
	}

	/**
	 * Does nothing below KitKat. Without fullscreen it makes the status bar translucent and pads
	 * the content view down by the bar height so content is not drawn under it; with fullscreen it
	 * clears translucency and removes that padding. Both branches paint the content background
	 * with bg.
	 */
	public static void setupStatusbar(Activity activity, int bg, boolean isDark){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
			return;
		}
		Window window = activity.getWindow();
		int now_flag = window.getAttributes().flags;
		// OR-ing in the flag leaves now_flag unchanged only when FLAG_FULLSCREEN is already set,
		// so this branch is the non-fullscreen case.
		if((now_flag | WindowManager.LayoutParams.FLAG_FULLSCREEN) != now_flag){
			window.setFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			int height = getStatusbarHeight();
			View v = window.findViewById(android.R.id.content);
			v.setBackgroundColor(bg);
			v.setPadding(0, height, 0, 0);
		}else{
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			View v = window.findViewById(android.R.id.content);
			v.setBackgroundColor(bg);
			v.setPadding(0, 0, 0, 0);
		}


	}

	/**
	 * Looks up the internal status_bar_height dimension id by reflection and converts it to
	 * pixels; on any exception it falls back to 20 dp, e.g. density 3 gives 60.5, cast to 60.
	 */
	public static int getStatusbarHeight() {
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();

			Field field = c.getField("status_bar_height");
			// The field holds a resource id; it is turned into an int through its string form
			// before being resolved as a dimension.
			int x = Integer.parseInt(field.get(obj).toString());
			int statusbar_height = context.getResources().getDimensionPixelSize(x);
			//状态栏的高度
			return statusbar_height;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (int) (context.getResources().getDisplayMetrics().density * 20 + 0.5);
	}
	
	/**
	 * runOnUiThread lets this be called from any thread; the toast uses the given activity rather
	 * than the stored context.
	 */
	public static void Toast( final Activity activity, final int rsc, final boolean isLong ){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, rsc, isLong?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Shows the toast with CoreData.appContext, not the context from setContext, which here only
	 * supplies the handler.
	 */
	public static void Toast( final int rsc, final boolean isLong ){
		if(mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(CoreData.appContext, rsc, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public static void Toast( final String str, final boolean isLong ){
		if(mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(CoreData.appContext, str, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	//*****************************************************************
    // IME
    //*****************************************************************
	public static void ShowIme(boolean b){
		// Toggles only when isActive() differs from the requested state, because toggleSoftInput
		// flips the keyboard and would otherwise undo a state already reached.
		InputMethodManager imm = (InputMethodManager)UiUtil.context.getSystemService(Context.INPUT_METHOD_SERVICE); 
		if( imm.isActive() != b )
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	//*****************************************************************
    // Image render
    //*****************************************************************
	public final static class ImageRender{
		/**
		 * Row-major 4x5 color matrix: row r (R, G, B, A) and column c (R, G, B, A weights, then
		 * constant offset) sit at r*5+c.
		 */
		private float[] rgbaMatrix = new float[5*4];
		ColorMatrix colorMatrix;
		Paint paint;
		
		/**
		 * Standard luma weights, used below to build saturation and alpha rows from brightness.
		 */
		private final static double GRAY_FACTOR_R = 0.299;
		private final static double GRAY_FACTOR_G = 0.587;
		private final static double GRAY_FACTOR_B = 0.114;
		
		/**
		 * Identity render: SimpleMatrix with all four scales at 1 puts ones on the diagonal, so
		 * colors pass through unchanged.
		 */
		public ImageRender() {
			this(SimpleMatrix(new float[]{1,1,1,1}));
		}
		
		/**
		 * Throws IllegalArgumentException unless given exactly 20 entries; the array is cloned, so
		 * later edits to the caller's array do not reach this render.
		 */
		public ImageRender(float[] matrix) {
			rgbaMatrix[0] = rgbaMatrix[1*5+1] = rgbaMatrix[2*5+2] = rgbaMatrix[3*5+3] = 1;
			if( matrix==null || matrix.length!=rgbaMatrix.length )
				throw new IllegalArgumentException( ImageRender.class.getSimpleName() + " must init with valid matrix[20]!");
			rgbaMatrix = matrix.clone();
			colorMatrix = new ColorMatrix();
			colorMatrix.set(rgbaMatrix);
			paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		}
		
		/**
		 * Stores the given array reference itself and rebuilds the paint filter from it; setTint
		 * passes in the array it has just filled.
		 */
		private void UpdateRgbaMatrix( float[] rgbaMatrix ){
			this.rgbaMatrix = rgbaMatrix;
			colorMatrix.set(this.rgbaMatrix);
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		}
		
		/**
		 * Places the four per-channel scales on the diagonal with zero offsets, e.g. {1, 0.5, 1,
		 * 1} halves green only.
		 */
		private final static float[] SimpleMatrix( float splMatrix[] ){
			return new float[] {
					splMatrix[0],0           ,0           ,0           ,0,
					0           ,splMatrix[1],0           ,0           ,0,
					0           ,0           ,splMatrix[2],0           ,0,
					0           ,0           ,0           ,splMatrix[3],0
			};
		}
		
		/**
		 * Builds an HSV-to-RGB style matrix from the color's hue, saturation and brightness; a
		 * null color leaves the matrix unchanged. Hue is shifted by 0.5 and wrapped, e.g. 0.7
		 * becomes 0.2, then split into six sextants: 0.2 * 6 = 1.2 gives hi 1 and f 0.2.
		 */
		public ImageRender setTint( Util.UIColor c ){
			if( c != null ){
				double Gr2Sat = 1.5;
				double ch = c.hue() + 0.5; // For tune hue to HSV
				double cs = c.sat();
				double cb = c.brt();
				if( ch >= 1.0 )
					ch -= 1.0;
				// Hue(0~1) vs Matrix coefficient( HSV=>RGBA ), each 1/6

				int hi = (int) (ch * 6) % 6;
				// Fraction within the sextant, scaling the rising (q1) and falling (t1) rows.
				float f = (float) (ch * 6 - hi);
				int RR=0, GG=1, BB=2, AA=3, CC=4;
				int DELTA_COLOR = 255; // Matrix Const part
				double deltaHue = 0;
				double centerHue = 0.99;
				if( ch > centerHue )
					deltaHue = ch - centerHue;
				else 
					deltaHue = centerHue - ch;
				// Takes the shorter way round the hue circle to 0.99, e.g. ch 0.2 gives 0.79, then
				// 0.21; Gr2Sat becomes 1.5 - 0.5 + 0.21 * 0.8 = 1.168.
				if( deltaHue > 0.5 )
					deltaHue = 1.0 - deltaHue;
				
				Gr2Sat += (-0.5 + deltaHue*0.8);
				// Constant offset added to each color row, e.g. brightness 1 and saturation 0.5
				// give 127.5.
				float ff = (float) ( cb * (1-cs) * DELTA_COLOR );
				
				float vv = 0;
				//====
				double fsat = 0.75;
				// Alpha row weights: alpha falls by 0.75 * brightness times the pixel's luma, and
				// keeps the source alpha through the 1 in p2.
				float fxr = (float) - ( cb * fsat * GRAY_FACTOR_R),
					  fxg = (float) - ( cb * fsat * GRAY_FACTOR_G),
					  fxb = (float) - ( cb * fsat * GRAY_FACTOR_B);
				//====
				float[] p1 = {
						(float) ( cb * (cs) * GRAY_FACTOR_R * Gr2Sat ),
						(float) ( cb * (cs) * GRAY_FACTOR_G * Gr2Sat ),
						(float) ( cb * (cs) * GRAY_FACTOR_B * Gr2Sat ),
						vv, ff},
				q1 = {f * p1[0], f * p1[1], f * p1[2], vv, ff},
				t1 = {(1 - f) * p1[0], (1 - f) * p1[1], (1 - f) * p1[2], vv, ff},
				v1 = {vv, vv, vv, vv, ff};
				//===
				float[] p2 ={fxr, fxg, fxb, 1, 0};
				// One entry per sextant, each listing the R, G, B and alpha rows; v1 has no
				// channel weights, only the constant offset.
				float[][][] transMatrixs = {
							{v1, t1, p1, p2}, {q1, v1, p1, p2}, {p1, v1, t1, p2}, 
							{p1, q1, v1, p2}, {t1, p1, v1, p2}, {v1, p1, q1, p2}};
				// hi stays in 0..5 because of the modulo, so this index is in range.
				float[][] thisTransMatrix =  transMatrixs[hi];
				// Set the render matrix
				for( int rowRgba = 0; rowRgba <= 3; ++rowRgba ){
					// Copies all 20 entries of the chosen rows into rgbaMatrix.
					for( int col = 0; col < 5; ++col)
						rgbaMatrix[rowRgba*5+col] = thisTransMatrix[rowRgba][col];
				}
				// Writes into the current matrix array in place and puts a filter built from it on
				// paint, so both Rend overloads draw with the tint.
				UpdateRgbaMatrix(rgbaMatrix);
			}
			return this;
		}
		
		/**
		 * Decodes the resource and draws it through a filter rebuilt from the current rgbaMatrix
		 * onto a new ARGB_8888 bitmap of the same size; it also replaces paint's filter with that
		 * one.
		 */
		public BitmapDrawable Rend( int resId ){
			Bitmap srcBitmap = BitmapFactory.decodeResource(UiUtil.context.getResources(), resId );
			Bitmap destBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(destBitmap);
			ColorMatrix cm = new ColorMatrix(rgbaMatrix);
			ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);
			paint.setColorFilter(cmcf);
			
			canvas.drawBitmap(srcBitmap, 0, 0, paint);
			return new BitmapDrawable(UiUtil.context.getResources(),destBitmap);
		}
		
		/**
		 * Draws src over dest's existing pixels with the current paint only when both are non-null
		 * and equal in size; otherwise it does nothing. Returns this for chaining.
		 */
		public ImageRender Rend( Bitmap dest, Bitmap src ){
			if( dest != null && src != null 
					&& dest.getHeight() == src.getHeight() && dest.getWidth() == src.getWidth() ){
				Canvas canvas = new Canvas(dest);
				canvas.drawBitmap(src, 0, 0, paint);
			}
			return this;
		}
	
		// -------------- Comm Render -----------------
		public final static int RENDER_ABGR = 0;
		public final static int RENDER_TINT = 1;
		public final static int RENDER_GRAY = 2;
		public final static int RENDER_HUE  = 3;
		public final static int RENDER_SAT  = 4;
		public final static int RENDER_BRT  = 5;
		public final static int MAX_RENDER_TYPE = 6;
		/**
		 * One slot per RENDER_ type; the static check throws at class load if its length and
		 * MAX_RENDER_TYPE drift apart.
		 */
		private static final ImageRender[] preDefinedRender = {null, null, null, null, null, null};
		static{
			if( preDefinedRender.length != MAX_RENDER_TYPE )
				throw new ArrayIndexOutOfBoundsException( ImageRender.class.getSimpleName() + "'s static member not correct!");
		}
		/**
		 * Returns the slot for types 0..5 and null for any other value.
		 */
		public final static ImageRender CommRender( int renderType ){
			if( 0 <= renderType && renderType < MAX_RENDER_TYPE )
				return preDefinedRender[renderType];
			return null;
		}
	}
	
	//*****************************************************************
    // Easy anim
    //*****************************************************************
	public final static class EasyAnims{
		// ------------- Constants --------------
		public final static int BREATH = 0x01,
								 SHAKE = 0x02, 
								 FLIP  = 0x04, 
								 SWAY  = 0x08, 
								 BURST = 0x10, 
								 ALPHA = 0x20;
		/**
		 * Number of flag bits Anims scans, one per constant above (bits 0..5).
		 */
		public final static int MAX_ANIM = 6;
		/**
		 * BREATH | ALPHA, i.e. 0x21: a scale pulse combined with a fade.
		 */
		public final static int DEF_BUTT_ANIM = BREATH | ALPHA;
		//
		public final static int REPEAT_INFINITY = -1;
		
		public final static float UP_SCALE_RAT = 1.0618f;
		public final static float DOWN_SCALE_RAT = 0.94f;
		public final static float UP_ALPHA_RAT = 1;
		public final static float DOWN_ALPHA_RAT = 0.768f;
		public final static float UP_SHAKE_DEGREE = 15;
		public final static float DOWN_SHAKE_DEGREE = -UP_SHAKE_DEGREE;
		/**
		 * Length of each phase before scaling by Conf.timeLv.
		 */
		public final static long ANIM_DUR = 256; // 0.256 sec
		
		// For configurtion of an anim
		public static final class Conf{
			/**
			 * Multiplies scale and rotation peaks and divides the alpha low point.
			 */
			public float ampLv = 1;	// Amplitude level
			public float timeLv = 1;		// Time level
			/**
			 * Number of full runs; REPEAT_INFINITY restarts without end, and 0 or other negatives
			 * make Anims return an empty set.
			 */
			public int repeat = 1;
			public boolean autoRevert = true;
			public Conf Repeat( int rp ){repeat = rp;return this;}
			public Conf AmpLv(float al){ampLv = al; return this;}
			public Conf TimeLv( float tl ){timeLv = tl; return this;}
		}
		/**
		 * Shared default used by the short overloads: amplitude 1, time 1, a single run.
		 */
		private final static Conf DEF_CONF = new Conf();
		
		// mainly only easy use --- Public interface
		public static AnimatorSet Anims( final View v ){
			return Anims( v, DEF_BUTT_ANIM, DEF_CONF );
		}
		
		public static AnimatorSet Anims( final View v , int selector ){
			return Anims( v, selector, DEF_CONF );
		}
		
		public static AnimatorSet Anims( final View v, Conf conf ){
			return Anims( v, DEF_BUTT_ANIM, conf );
		}
		
		// The interface for flexable using
		public static AnimatorSet Anims( final View v, int selector, final Conf conf ){
			// Returns a set the caller must start; it is empty when selector is 0 or repeat is
			// invalid. Animators go into up to three phases that run one after another, each phase
			// playing its members together.
			final AnimatorSet anim = new AnimatorSet();
			if( selector == 0 || ( conf.repeat <= 0 && conf.repeat != REPEAT_INFINITY )){
				Log.i(TAG,"Animation rejected because of bad paramter!");
				return anim;
			}
			// Animations Selector -> property --- (1,2,4,8,16,32),,,2^n
			long dur = (long)( ANIM_DUR * conf.timeLv );
			final LinkedList<Animator> phase1Anims = new LinkedList<Animator>(),
								 phase2Anims = new LinkedList<Animator> (), 
								 phase3Anims = new LinkedList<Animator> ();
			// Captured before any animator runs, so the end listener can restore these exact
			// values.
			float origSX = v.getScaleX(), origSY = v.getScaleY(), origAlpha = v.getAlpha(), origRotation = v.getRotation();
			for( int idx=0; idx<MAX_ANIM; ++idx ){
				// Masks one bit per pass, so each case label, being a single-bit value, matches
				// only its own flag; e.g. 0x21 hits BREATH at idx 0 and ALPHA at idx 5.
				switch( selector&(1<<idx) ){
				case BREATH:
					// Scale grows from 1, not from the captured scale, to 1.0618 * ampLv and
					// returns to 1 in phase 2.
					phase1Anims.add( ObjectAnimator.ofFloat(v, "scaleY", 1, UP_SCALE_RAT * conf.ampLv ).setDuration( dur ));
					phase1Anims.add( ObjectAnimator.ofFloat(v, "scaleX", 1, UP_SCALE_RAT * conf.ampLv ).setDuration( dur ));
					phase2Anims.add( ObjectAnimator.ofFloat(v, "scaleY", UP_SCALE_RAT * conf.ampLv, 1).setDuration( dur ));
					phase2Anims.add( ObjectAnimator.ofFloat(v, "scaleX", UP_SCALE_RAT * conf.ampLv, 1).setDuration( dur ));
					break;
				// Rotation swings to -15 * ampLv degrees, over to +15, then back, using all three
				// phases.
				case SHAKE:
					phase1Anims.add( ObjectAnimator.ofFloat(
							v,"rotation", origRotation, origRotation + DOWN_SHAKE_DEGREE * conf.ampLv).setDuration(dur));
					phase2Anims.add( ObjectAnimator.ofFloat(
							v,"rotation", origRotation + DOWN_SHAKE_DEGREE * conf.ampLv, 
							origRotation + UP_SHAKE_DEGREE * conf.ampLv).setDuration(dur));
					phase3Anims.add( ObjectAnimator.ofFloat(
							v,"rotation", origRotation + UP_SHAKE_DEGREE * conf.ampLv, origRotation).setDuration(dur));
					break;
				case FLIP:
					break;
				case SWAY:
					break;
				case BURST:
					break;
				case ALPHA:
					// With ampLv 1 the view fades from 1 to 0.768 and back; a larger ampLv raises
					// the low point.
					phase1Anims.add( ObjectAnimator.ofFloat(v, "alpha", UP_ALPHA_RAT, DOWN_ALPHA_RAT / conf.ampLv ).setDuration( dur ));
					phase2Anims.add( ObjectAnimator.ofFloat(v, "alpha", DOWN_ALPHA_RAT / conf.ampLv, UP_ALPHA_RAT).setDuration( dur ));
					break;
				default:
					break;
				}
			}
			// Each call links a phase's members to start together; the chaining below only orders
			// the first animator of each phase, which the rest of that phase are linked to.
			anim.playTogether(phase1Anims);
			anim.playTogether(phase2Anims);
			anim.playTogether(phase3Anims);
			// Phase 2 starts when phase 1's first animator ends; all share dur, so phases run back
			// to back, e.g. BREATH|SHAKE at timeLv 1 totals 3 * 256 = 768 ms.
			if( phase2Anims.size() > 0 && phase1Anims.size()>0 )
				anim.play(phase2Anims.get(0)).after(phase1Anims.get(0));
			if( phase3Anims.size() > 0 && phase2Anims.size()>0 )
				anim.play(phase3Anims.get(0)).after(phase2Anims.get(0));
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setTarget(v);
			
			// Repeat doing in the Listener
			anim.addListener(new Animator.AnimatorListener() {
				// Counts finished runs across restarts of this set, since one listener instance
				// serves every run.
				private int repeated = 0;
				private boolean canceld = false;
				@Override
				public void onAnimationStart(Animator animation) {
					canceld = false;
				}
				@Override
				public void onAnimationRepeat(Animator animation) {}
				@Override
				public void onAnimationEnd(Animator animation) {
					// Stops when cancelled or when the run count reaches repeat: with repeat 3 the
					// first two ends restart the set and the third clears targets and restores the
					// view. With REPEAT_INFINITY only a cancel stops it.
					if( canceld || (conf.repeat != REPEAT_INFINITY && ++repeated>=conf.repeat) ){
						for( Animator anim1 : phase1Anims ){
							anim1.setTarget(null);
						}
						for( Animator anim1 : phase2Anims ){
							anim1.setTarget(null);
						}
						anim.setTarget(null);
						// Revert the view to its original state
						for( int idx=0; idx<MAX_ANIM; ++idx ){
							switch( selector&(1<<idx) ){
							case BREATH:
								v.setScaleX(origSX);
								v.setScaleY(origSY);
								break;
							case SHAKE:
								v.setRotation(origRotation);
								break;
							case FLIP:
								break;
							case SWAY:
								break;
							case BURST:
								break;
							case ALPHA:
								v.setAlpha(origAlpha);
								break;
							default:
								break;
							}
						}
					}else{
						// Restarting through start() fires onAnimationStart, which resets the
						// cancel flag for the new run.
						anim.start();
					}
				}
				@Override
				public void onAnimationCancel(Animator animation) {
					// Routes a cancel through the end path so targets are cleared and the view is
					// restored right away.
					canceld = true;
					onAnimationEnd(animation);
				}
			});
			return anim;
		}
	}
    /**
	 * push a number to sharedpreferrences
	 * 
	 * @param filename
	 * @param key
	 * @param count
	 */
		public static void setNumber(String filename,String key, int count) {
			// commit() writes synchronously; its success result is not checked.
			SharedPreferences preferences = context.getSharedPreferences(filename,
					Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(key, count);
			editor.commit();
		}

		public static Integer getNumber(String filename,String key) {
			SharedPreferences preferences = context.getSharedPreferences(filename,
					Activity.MODE_PRIVATE);
			// Returns 0 when the key is absent.
			int number = preferences.getInt(key, 0);
			return number;

		}

		public static void setName(String filename,String key, String str) {
			SharedPreferences preferences = context.getSharedPreferences(filename,
					Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(key, str);
			editor.commit();
		}

		public static String getName(String filename,String key) {
			SharedPreferences preferences = context.getSharedPreferences(filename,
					Activity.MODE_PRIVATE);
			// Returns null when the key is absent.
			String name = preferences.getString(key, null);
			return name;

		}

		public static void setLongNum(String filename,String key, Long l) {
			SharedPreferences preferences = context.getSharedPreferences(filename,
					Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// The Long is unboxed here, so the stored value is a plain long.
			editor.putLong(key, l);
			editor.commit();
		}

		public static Long getLongNum(String filename,String key) {
			SharedPreferences preferences = context.getSharedPreferences(filename,
					Activity.MODE_PRIVATE);
			// Returns 0 when the key is absent.
			long num = preferences.getLong(key, 0);
			return num;

		}

		public static void setChose(String filename,String key, Boolean b) {
			SharedPreferences preferences = context.getSharedPreferences(filename,
					Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// The Boolean is unboxed here, so the stored value is a plain boolean.
			editor.putBoolean(key, b);
			editor.commit();
		}

		public static Boolean getChose(String filename,String key) {
			SharedPreferences preferences = context.getSharedPreferences(filename,
					Activity.MODE_PRIVATE);
			// Returns false when the key is absent.
			Boolean num = preferences.getBoolean(key, false);
			return num;

		}

	}
