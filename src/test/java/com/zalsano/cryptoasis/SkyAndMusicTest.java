/*
 * Checks Intro's background and music. With animations on, SkyAnimatorSurface2 draws the sky on a
 * surface, and the sky darkens towards a night with a moon. With animations off, a still cloud
 * image shows instead. Both music tracks loop while the game runs unless music is off in the
 * settings. Native graphics mode gives real bitmap pixels, so the sky colours can be read.
 */
package com.zalsano.cryptoasis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.zalsano.cryptoasis.main.SettingsEditor;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkyAndMusicTest {

	@Test
	public void skyAnimatesOnSurfaceAndMoonRisesAtNight() {
		Game game = new Game(1);
		SurfaceView surface = (SurfaceView) game.intro.findViewById(R.id.drawing_surface);
		assertEquals(View.VISIBLE, surface.getVisibility());
		assertEquals(View.GONE, game.intro.findViewById(R.id.clouds).getVisibility());
		// The animator is registered as the surface's holder callback.
		assertTrue(shadowOf(surface).getFakeSurfaceHolder().getCallbacks().iterator().next() instanceof SkyAnimatorSurface2);

		// Robolectric's surface gives no canvas: draw the same animator on a bitmap instead.
		// Only the top left of the sky is kept: there the moon passes late in the evening.
		final Bitmap frame = Bitmap.createBitmap(320, 120, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(frame);
		// Hands out the bitmap's canvas and reports an 800 by 480 frame, so the animator lays out
		// the full screen while only its top left 320 by 120 lands in the bitmap; other calls
		// return null.
		final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "lockCanvas": return canvas;
					case "getSurfaceFrame": return new Rect(0, 0, 800, 480);
					case "isCreating": return false;
					default: return null;
					}
				});
		// Overrides getHolder so the animator gets the proxy holder.
		SurfaceView bitmapSurface = new SurfaceView(game.intro) {
			@Override
			public SurfaceHolder getHolder() {
				return holder;
			}
		};
		Bitmap day = BitmapFactory.decodeResource(game.intro.getResources(), R.drawable.background_day_320);
		SkyAnimatorSurface2 sky = new SkyAnimatorSurface2(game.intro, bitmapSurface, day);
		sky.render();
		int noon = frame.getPixel(300, 100);
		// The first frame is the day sky, with blue near 0xEE.
		assertEquals(0xEE, Color.blue(noon), 2);
		// Each render advances the animation, and 2200 more frames reach night.
		for (int i = 0; i < 2200; i++)
			sky.render();
		assertTrue(Color.blue(frame.getPixel(300, 100)) < Color.blue(noon) / 2);
		boolean moon = false;
		// Stops at the first pixel whose red beats its blue by more than 20.
		for (int x = 0; x < 320 && !moon; x++)
			for (int y = 0; y < 120 && !moon; y++)
				moon = Color.red(frame.getPixel(x, y)) > Color.blue(frame.getPixel(x, y)) + 20;
		assertTrue(moon);
	}

	@Test
	public void stillCloudsShowWithAnimationsOff() {
		SettingsEditor.setDisableAnimations(RuntimeEnvironment.getApplication(), true);
		Game game = new Game(1);
		ImageView clouds = (ImageView) game.intro.findViewById(R.id.clouds);
		assertEquals(View.VISIBLE, clouds.getVisibility());
		assertNotNull(clouds.getDrawable());
		assertEquals(View.GONE, game.intro.findViewById(R.id.drawing_surface).getVisibility());
	}

	@Test
	public void musicLoopsWhileGameRunsUnlessOff() {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		Context app = RuntimeEnvironment.getApplication();
		// Registers a one-second duration for both track URIs, built the way AudioManager builds
		// them, so the shadow players can be prepared; the listener records each player that is
		// made.
		for (int track : new int[] { R.raw.camels_caravan_with_bells, R.raw.winds })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + track)),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		Game game = new Game(1);
		assertEquals(2, players.size());
		for (MediaPlayer player : players) {
			assertTrue(player.isPlaying());
			assertTrue(player.isLooping());
		}
		game.controller.pause();
		// Pausing stops and releases the players, which leaves the first one in END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

		players.clear();
		// Sets the DisableMusic flag in the Crypt preferences; with it on, the next game makes no
		// player at all.
		game.intro.getSharedPreferences("Crypt", Context.MODE_PRIVATE).edit().putBoolean("DisableMusic", true).commit();
		new Game(1);
		assertTrue(players.isEmpty());
	}
}
