/*
 * Plays game audio through three MediaPlayer slots (music, fallback effects, hints) and a
 * SoundPool preloaded with named effects. play picks a route by whether the link contains "music",
 * "sfx" or "hints", checked in that order, and turns the link into a raw resource name with
 * getFileId and getRawId. Pool effects are looked up by that name in spSounds, and their stream
 * ids are kept in playingSounds so stop can find them. Hints report their duration and their
 * completion to the page through app.callJS. pause, resume, stopAllSounds and destroy act on every
 * player and the pool together.
 */
package net.talvaren;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public class PzSound implements MediaPlayer.OnCompletionListener {
	private PzApplication app = null;
	// Compared in play to decide whether a request resumes the current music player or replaces
	// it.
	private String currentMusicId;
	// Id passed back to the page when the current hint finishes.
	private String currentHintId;
	private MediaPlayer musicPlayer = null;
	private MediaPlayer sfxPlayer = null;
	private MediaPlayer hintPlayer = null;
	// Resource name to pool sample id; keys must equal what getFileId derives from a link, or play
	// falls back to sfxPlayer.
	private Map<String, Integer> spSounds;
	// File id to the latest pool stream started for it.
	private Map<String, Integer> playingSounds;
	private SoundPool sPool = null;

	@SuppressWarnings({"deprecation", "SpellCheckingInspection"})
	public PzSound(PzApplication app) {
		this.app = app;
		currentMusicId = "";
		currentHintId = "";
		// Both branches cap the pool at 6 simultaneous streams; Lollipop and later tag them as
		// game sonification, older versions use the music stream.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
			sPool = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(6).build();
		} else {
			sPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
		}
		playingSounds = new HashMap<>();
		spSounds = new HashMap<>();
		// load returns the sample id at once, so the map is filled before the samples finish
		// decoding.
		spSounds.put("popup_close", sPool.load(app.activity, R.raw.popup_close, 0));
		spSounds.put("ball_eat", sPool.load(app.activity, R.raw.ball_eat, 0));
		spSounds.put("ball_dividing", sPool.load(app.activity, R.raw.ball_dividing, 0));
		spSounds.put("ball_unite", sPool.load(app.activity, R.raw.ball_unite, 0));
		spSounds.put("coins_fly", sPool.load(app.activity, R.raw.coins_fly, 0));
		spSounds.put("crystals_fly", sPool.load(app.activity, R.raw.crystals_fly, 0));
		spSounds.put("skull_fly", sPool.load(app.activity, R.raw.skull_fly, 0));
		spSounds.put("cup_fly", sPool.load(app.activity, R.raw.cup_fly, 0));
		spSounds.put("coins_counter", sPool.load(app.activity, R.raw.coins_counter, 0));
		spSounds.put("task_finished", sPool.load(app.activity, R.raw.task_finished, 0));
		spSounds.put("food_eat", sPool.load(app.activity, R.raw.food_eat, 0));
		spSounds.put("mass_eat", sPool.load(app.activity, R.raw.mass_eat, 0));
		spSounds.put("fade_cup", sPool.load(app.activity, R.raw.fade_cup, 0));
		spSounds.put("fade_skull", sPool.load(app.activity, R.raw.fade_skull, 0));
		spSounds.put("popup_open", sPool.load(app.activity, R.raw.popup_open, 0));
		spSounds.put("take_coin", sPool.load(app.activity, R.raw.take_coin, 0));
		spSounds.put("take_elixir", sPool.load(app.activity, R.raw.take_elixir, 0));
		spSounds.put("crystals_buy", sPool.load(app.activity, R.raw.crystals_buy, 0));
		spSounds.put("start", sPool.load(app.activity, R.raw.start, 0));
		spSounds.put("countdown", sPool.load(app.activity, R.raw.countdown, 0));
		spSounds.put("use_weapon", sPool.load(app.activity, R.raw.use_weapon, 0));
		spSounds.put("kill_player", sPool.load(app.activity, R.raw.kill_player, 0));
		spSounds.put("need_elixir", sPool.load(app.activity, R.raw.need_elixir, 0));
		spSounds.put("discharge_attack", sPool.load(app.activity, R.raw.discharge_attack, 1));
		spSounds.put("hatchet_attack", sPool.load(app.activity, R.raw.hatchet_attack, 1));
		spSounds.put("hatchet_hit", sPool.load(app.activity, R.raw.hatchet_hit, 1));
		spSounds.put("fire_sword_attack", sPool.load(app.activity, R.raw.fire_sword_attack, 1));
		spSounds.put("hammer_attack", sPool.load(app.activity, R.raw.hammer_attack, 1));
		spSounds.put("hammer_hit", sPool.load(app.activity, R.raw.hammer_hit, 1));
		spSounds.put("freezing_attack", sPool.load(app.activity, R.raw.freezing_attack, 1));
		spSounds.put("chain_wand_attack", sPool.load(app.activity, R.raw.chain_wand_attack, 1));
		spSounds.put("poison_attack", sPool.load(app.activity, R.raw.poison_attack, 1));
		spSounds.put("tornado_attack", sPool.load(app.activity, R.raw.tornado_attack, 1));
		spSounds.put("vampire_wand_attack", sPool.load(app.activity, R.raw.vampire_wand_attack, 1));
		spSounds.put("crossbow_shot", sPool.load(app.activity, R.raw.crossbow_shot, 1));
		spSounds.put("crossbow_hit", sPool.load(app.activity, R.raw.crossbow_hit, 1));
		spSounds.put("stun_cannon_shot", sPool.load(app.activity, R.raw.stun_cannon_shot, 1));
		spSounds.put("stun_cannon_hit", sPool.load(app.activity, R.raw.stun_cannon_hit, 1));
		spSounds.put("bow_damage", sPool.load(app.activity, R.raw.bow_damage, 1));
		spSounds.put("lightning_musket_shot", sPool.load(app.activity, R.raw.lightning_musket_shot, 1));
		spSounds.put("poison_damage", sPool.load(app.activity, R.raw.poison_damage, 1));
		spSounds.put("discharge_damage", sPool.load(app.activity, R.raw.discharge_damage, 1));
		spSounds.put("freezing_damage", sPool.load(app.activity, R.raw.freezing_damage, 1));
		spSounds.put("vampire_wand_damage", sPool.load(app.activity, R.raw.vampire_wand_damage, 1));
		spSounds.put("firesword_damage", sPool.load(app.activity, R.raw.firesword_damage, 1));
		spSounds.put("chain_wand_damage", sPool.load(app.activity, R.raw.chain_wand_damage, 1));
		spSounds.put("tornado_damage", sPool.load(app.activity, R.raw.tornado_damage, 1));
		spSounds.put("crossbow_damage", sPool.load(app.activity, R.raw.crossbow_damage, 1));
		spSounds.put("stun_gun_damage", sPool.load(app.activity, R.raw.stun_gun_damage, 1));
	}

	// Looks up a raw resource id by its field name; -1 if there is none
	public static int getRawId(String fileName) {
		int rid = -1;
		try {
			// Any failure, such as no field of that name, leaves rid at -1, which play treats as
			// "not bundled".
			rid = R.raw.class.getField(fileName).getInt(null);
		} catch (Exception ignored) {
		}
		return rid;
	}

	// The resource name a link stands for; play keeps pool streams under it and stop finds them by it.
	private static String getFileId(String fileLink) {
		// With no slash, lastIndexOf gives -1 and substring(0) keeps the whole link.
		int slashIndex = fileLink.lastIndexOf("/");
		String fileName = fileLink.substring(slashIndex + 1).replace("-", "_");
		// Example: "sfx/take-coin.mp3" becomes "take-coin.mp3", then "take_coin.mp3", then
		// "take_coin", matching the resource name.
		return fileName.split("\\.")[0];
	}

	// vol is a percentage and loop selects repetition: music loops when loop > 1, pool effects
	// play once when loop == 1 and otherwise repeat 20 more times. A link containing "music"
	// anywhere takes the music branch even if it also contains "sfx".
	public void play(String musicId, int vol, String fileLink, int loop) {
		// Example: vol 75 gives 0.75 for both channels.
		Float f_volume = Float.valueOf(vol) / 100;
		String fileId = getFileId(fileLink);
		int rid = getRawId(fileId);
		// Same music id again only changes the volume and resumes the existing player (not while the
		// app is paused); it is not recreated.
		if (fileLink.contains("music") && musicPlayer != null && currentMusicId.equals(musicId)) {
			musicPlayer.setVolume(f_volume, f_volume);
			if (!app.isPaused())
				musicPlayer.start();
		} else {
			if (fileLink.contains("music")) {
				// The id is stored even when no resource is found, leaving musicPlayer null so the
				// next call with the same id tries again.
				currentMusicId = musicId;
				if (musicPlayer != null) {
					musicPlayer.stop();
					musicPlayer.reset();
					musicPlayer.release();
					musicPlayer = null;
				}
				if (rid > -1) {
					musicPlayer = MediaPlayer.create(app.activity, rid);
					musicPlayer.setVolume(f_volume, f_volume);
					musicPlayer.setLooping(loop > 1);
					if (!app.isPaused())
						musicPlayer.start();
				}
			} else if (fileLink.contains("sfx")) {
				// Effects found in the pool can overlap; any other effect goes to the single
				// sfxPlayer, which holds one at a time.
				Integer snd_id = spSounds.get(fileId);
				if (snd_id != null) {
					// Stops the stream already recorded for this file so repeats do not stack;
					// when none is recorded, stop releases sfxPlayer instead.
					stop(musicId, fileLink);
					// Priority 1, 0 or 20 extra repeats, normal rate; a returned 0 means the pool
					// did not start a stream, which stop skips.
					int streamId = sPool.play(snd_id, f_volume, f_volume, 1, (loop == 1) ? 0 : 20, 1f);
					// The stream id is kept under the file id, which stop derives from the link too.
					playingSounds.put(fileId, streamId);
				} else {
					if (sfxPlayer != null) {
						sfxPlayer.stop();
						sfxPlayer.reset();
						sfxPlayer.release();
						sfxPlayer = null;
					}
					if (rid > -1) {
						sfxPlayer = MediaPlayer.create(app.activity, rid);
						sfxPlayer.setVolume(f_volume, f_volume);
						// onCompletion releases this player when the effect ends.
						sfxPlayer.setOnCompletionListener(this);
						if (!app.isPaused())
							sfxPlayer.start();
					}
				}
			} else if (fileLink.contains("hints")) {
				// A new hint replaces the current one, and onCompletion only reports the player
				// then held in hintPlayer.
				if (hintPlayer != null) {
					hintPlayer.stop();
					hintPlayer.reset();
					hintPlayer.release();
					hintPlayer = null;
				}
				if (rid > -1) {
					hintPlayer = MediaPlayer.create(app.activity, rid);
					currentHintId = musicId;
					hintPlayer.setVolume(f_volume, f_volume);
					hintPlayer.setOnCompletionListener(this);
					if (!app.isPaused())
						hintPlayer.start();
					// The duration is sent even when the app is paused and playback has not
					// started.
					int duration = hintPlayer.getDuration(); //milliseconds
					app.callJS("setSoundDuration('" + musicId + "', " + duration + ");");
				} else {
					currentHintId = musicId;
					// No bundled resource, so the hint is streamed from the web app URL plus the
					// link.
					hintPlayer = new MediaPlayer();
					hintPlayer.setVolume(f_volume, f_volume);
					hintPlayer.setOnCompletionListener(this);
					try {
						hintPlayer.setDataSource(app.web_app_url + "/" + fileLink);
						// prepare is synchronous and blocks the calling thread until the source is
						// ready.
						hintPlayer.prepare();
						if (!app.isPaused())
							hintPlayer.start();
						int duration = hintPlayer.getDuration(); //milliseconds
						app.callJS("setSoundDuration('" + musicId + "', " + duration + ");");
					} catch (IOException e) {
						e.printStackTrace();
						// The page still gets a duration, 0, so it is not left waiting.
						app.callJS("setSoundDuration('" + musicId + "', 0);");
					}
				}
			}
		}
	}

	// Only music and sfx links act here; a hints link does nothing.
	public void stop(String musicId, String fileLink) {
		if (fileLink.contains("music")) {
			if (musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer.reset();
				musicPlayer.release();
				musicPlayer = null;
			}
		} else if (fileLink.contains("sfx")) {
			Integer streamId = playingSounds.get(getFileId(fileLink));
			// A positive stored id means the effect was played by the pool; otherwise it is taken
			// to be on sfxPlayer.
			if (streamId != null && streamId > 0) {
				sPool.stop(streamId);
			} else {
				if (sfxPlayer != null) {
					sfxPlayer.stop();
					sfxPlayer.reset();
					sfxPlayer.release();
					sfxPlayer = null;
				}
			}
		}
	}

	@SuppressWarnings("unused")
	public void stopAllSounds() {
		if (musicPlayer != null) {
			musicPlayer.stop();
			musicPlayer.reset();
			musicPlayer.release();
			musicPlayer = null;
		}
		if (sfxPlayer != null) {
			sfxPlayer.stop();
			sfxPlayer.reset();
			sfxPlayer.release();
			sfxPlayer = null;
		}
		if (hintPlayer != null) {
			hintPlayer.stop();
			hintPlayer.reset();
			hintPlayer.release();
			hintPlayer = null;
		}
		if (sPool != null) {
			sPool.autoPause();
		}
	}

	@SuppressWarnings("unused")
	public void setMusicVolume(String type, int vol) {
		Float f_volume = Float.valueOf(vol) / 100;
		if (type.equals("music")) {
			if (musicPlayer != null) {
				musicPlayer.setVolume(f_volume, f_volume);
			}
		}
		if (type.equals("sfx")) {
			if (hintPlayer != null) {
				hintPlayer.setVolume(f_volume, f_volume);
			}
		}
	}

	public void pauseMusic() {
		if (musicPlayer != null) musicPlayer.pause();
		if (sfxPlayer != null) sfxPlayer.pause();
		if (hintPlayer != null) hintPlayer.pause();
		// Pool streams are paused with autoPause, and resumeMusic resumes them with autoResume.
		if (sPool != null) sPool.autoPause();
	}

	public void resumeMusic() {
		// sfxPlayer is not restarted on resume, only music, hints and pool streams.
		if (musicPlayer != null) musicPlayer.start();
		if (hintPlayer != null) hintPlayer.start();
		if (sPool != null) sPool.autoResume();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp == hintPlayer) {
			hintPlayer.stop();
			hintPlayer.reset();
			hintPlayer.release();
			hintPlayer = null;
			app.callJS("onFinishAndroidAppSound('" + currentHintId + "');");
		} else if (mp == sfxPlayer) {
			sfxPlayer.stop();
			sfxPlayer.reset();
			sfxPlayer.release();
			sfxPlayer = null;
		}
	}

	// Unlike stopAllSounds, this also releases the pool and sets it to null.
	public void destroy() {
		if (musicPlayer != null) {
			musicPlayer.stop();
			musicPlayer.reset();
			musicPlayer.release();
			musicPlayer = null;
		}
		if (sfxPlayer != null) {
			sfxPlayer.stop();
			sfxPlayer.reset();
			sfxPlayer.release();
			sfxPlayer = null;
		}
		if (hintPlayer != null) {
			hintPlayer.stop();
			hintPlayer.reset();
			hintPlayer.release();
			hintPlayer = null;
		}
		if (sPool != null) {
			sPool.autoPause();
			sPool.release();
			sPool = null;
		}
	}
}
