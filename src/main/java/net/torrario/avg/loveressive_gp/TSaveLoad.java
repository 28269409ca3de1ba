/*
 * Writes one save slot's script state, flags, call stack and image layers to a Properties file
 * plus a JPEG thumbnail, and rebuilds them on load. List values use numbered keys stack.N and
 * layer.N, which load reads upward from 0 until the first missing index. load resets the script,
 * restores the values, resumes at the saved name and counter, and then shows the saved message and
 * restarts the BGM and SE.
 */
package net.torrario.avg.loveressive_gp;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

/**
 * セーブとロード。save/saveNN.dat（Properties）とサムネイル save/saveNN.jpg。
 */
public class TSaveLoad {
	private Avg avg;

	public TSaveLoad(Context context) {
		avg = (Avg) context;
	}

	private String fileName(int slot, String ext) {
		// Example: slot 3 with "dat" gives save/save03.dat.
		return String.format("save/save%02d.%s", slot, ext);
	}

	// スロット0（オートセーブ）は autoSave が有効な間だけ
	public void save(int slot) {
		LocalData.ScriptData script = avg.localdata.script;
		if (slot == 0 && !script.getAutoSave())
			return;
		Properties data = new Properties();
		data.setProperty("status", script.getStatus().getSaveString());
		data.setProperty("message", script.getMessage());
		// put skips null values, so on load getProperty returns null for them.
		put(data, "voice2", script.getVoice2());
		put(data, "bgm", script.getBGM());
		data.setProperty("bgmloop", String.valueOf(script.getBGMLoop()));
		put(data, "se", script.getSE());
		data.setProperty("seloop", String.valueOf(script.getSELoop()));
		// Stored as x,y,scale in one property; load splits it in the same order.
		data.setProperty("camera", script.getCameraX() + "," + script.getCameraY() + "," + script.getCameraScale());
		data.setProperty("camerashake", script.getCameraSV() + "," + script.getCameraSH() + ","
				+ script.getCameraSVI() + "," + script.getCameraSHI() + "," + script.getCameraSTime());
		data.setProperty("negative", String.valueOf(script.getNegative()));
		data.setProperty("frameimage", String.valueOf(script.getFrameImage()));
		data.setProperty("mode", String.valueOf(avg.tMessage.meswin.getMode()));
		data.setProperty("tsubuyakki", String.valueOf(script.getTsubuyakkiButton()));
		put(data, "savetitle", script.getSaveTitle());
		StringBuilder flags = new StringBuilder();
		for (int value : avg.localdata.flags.flag)
			flags.append(flags.length() > 0 ? "," : "").append(value);
		data.setProperty("flags", flags.toString());
		// コールスタックは先頭（最後に積んだもの）から
		List<ScriptStatus> stack = script.getStack();
		for (int i = 0; i < stack.size(); i++)
			data.setProperty("stack." + i, stack.get(i).getSaveString());
		// レイヤは描画順に
		int n = 0;
		for (List<String> level : avg.tCanvasDelta.layerOrder) {
			for (String id : level) {
				TImageDelta layer = avg.tCanvasDelta.layerMap.get(id);
				// Ids with no layer in layerMap are skipped without using a number, so the layer
				// numbering stays unbroken as load needs.
				if (layer == null)
					continue;
				data.setProperty("layer." + n, id);
				data.setProperty("layerparam." + n, layer.getParam());
				n++;
			}
		}
		avg.tstorage.getFile("save").mkdirs();
		try (OutputStream out = new FileOutputStream(avg.tstorage.getFile(fileName(slot, "dat")))) {
			data.store(out, null);
		} catch (IOException e) {
			LogUtil.log("save error:" + fileName(slot, "dat"));
			// On a write failure no thumbnail or global data is saved.
			return;
		}
		avg.tCanvasDelta.makeThumbnail(fileName(slot, "jpg"));
		avg.globaldata.save();
	}

	private void put(Properties data, String key, String value) {
		if (value != null)
			data.setProperty(key, value);
	}

	/**
	 * セーブした所からスクリプトを続ける。読めなければ false でタイトルのまま。
	 */
	public boolean load(int slot) {
		Properties data = new Properties();
		try (InputStream in = new FileInputStream(avg.tstorage.getFile(fileName(slot, "dat")))) {
			data.load(in);
		} catch (IOException e) {
			LogUtil.log("load error:" + fileName(slot, "dat"));
			return false;
		}
		// The running script is reset first so none of its state mixes with the loaded one.
		avg.cleanScript();
		LocalData.ScriptData script = avg.localdata.script;
		ScriptStatus status = script.getStatus();
		status.setSaveString(data.getProperty("status", ""));
		script.setVoice2(data.getProperty("voice2"));
		script.setBGM(data.getProperty("bgm"), TF.strToInt(data.getProperty("bgmloop", "0")));
		script.setSE(data.getProperty("se"), TF.strToInt(data.getProperty("seloop", "0")));
		// Defaults when a key is missing: camera 0,0,1.0 and a shake with time -1.
		String[] camera = data.getProperty("camera", "0,0,1.0").split(",");
		script.setCameraX(TF.strToInt(camera[0]));
		script.setCameraY(TF.strToInt(camera[1]));
		script.setCameraScale(TF.strToFloat(camera[2]));
		String[] shake = data.getProperty("camerashake", "0,0,0,0,-1").split(",");
		script.setCameraShake(TF.strToInt(shake[0]), TF.strToInt(shake[1]), TF.strToInt(shake[2]),
				TF.strToInt(shake[3]), TF.strToInt(shake[4]));
		// Booleans were written with String.valueOf, so only "true" restores true and a missing
		// key gives false.
		script.setNegative("true".equals(data.getProperty("negative")));
		script.setFrameImage(TF.strToInt(data.getProperty("frameimage", "0")));
		script.setTsubuyakkiButton("true".equals(data.getProperty("tsubuyakki")));
		script.setSaveTitle(data.getProperty("savetitle"));
		String[] flags = data.getProperty("flags", "").split(",");
		// Extra saved values past the flag array are ignored, and flags past the saved count are
		// left as they are.
		for (int i = 0; i < flags.length && i < avg.localdata.flags.flag.length; i++)
			avg.localdata.flags.setLocalFlag(i, TF.strToInt(flags[i]));
		// Entries are appended in saved index order, so the stack order matches the saved one.
		for (int i = 0; data.getProperty("stack." + i) != null; i++) {
			ScriptStatus entry = new ScriptStatus();
			entry.setSaveString(data.getProperty("stack." + i));
			script.getStack().add(entry);
		}
		// setLayer は表示中にしてしまうので、新しいレイヤに setParam して一度 tick する
		for (int i = 0; data.getProperty("layer." + i) != null; i++) {
			String id = data.getProperty("layer." + i);
			TImageDelta layer = new TImageDelta(avg, id);
			avg.tCanvasDelta.layerMap.put(id, layer);
			layer.setParam(data.getProperty("layerparam." + i));
			layer.tick(avg.currentTime);
			avg.tCanvasDelta.setLayerOrder(id, layer.getLevel());
		}
		// If the script cannot resume at the saved place, the state is reset again and false is
		// returned.
		if (!avg.tScript.nextScript(status.getName2(), status.getCounter())) {
			avg.cleanScript();
			return false;
		}
		// メッセージウィンドウにセーブ時のメッセージを出す
		String message = data.getProperty("message", "");
		script.setMessage(message);
		// setMode clears the window text, so it must come before addString. Passing the length as
		// from shows the whole message at once, without typing.
		avg.tMessage.meswin.setMode(TF.strToInt(data.getProperty("mode", "0")));
		if (message.length() > 0) {
			avg.tMessage.meswin.setVisible(true);
			avg.tMessage.meswin.addString(message, message.length());
		}
		// BGM and SE restart with their saved loop settings.
		if (script.getBGM() != null)
			avg.tmediaplayer.play(0, script.getBGM(), false, script.getBGMLoop());
		if (script.getSE() != null)
			avg.tmediaplayer.play(1, script.getSE(), false, script.getSELoop());
		avg.setPhase(Avg.PhaseScript);
		avg.tCanvasDelta.invalidate();
		return true;
	}

	public boolean exists(int slot) {
		// Only the .dat file decides whether a slot exists.
		return avg.tstorage.getFile(fileName(slot, "dat")).isFile();
	}
}
