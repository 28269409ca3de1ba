package net.torrario.avg.loveressive_gp;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * CG の一覧（raw listcg、1行に1つ）。行番号がアルバムフラグの番号。
 */
public class AlbumData {
	private List<String> list = new ArrayList<String>();

	public AlbumData(Context context) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getResources().openRawResource(R.raw.listcg), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null)
				list.add(line.trim());
		} catch (IOException e) {
			LogUtil.log("listcg error");
		}
	}

	public int getAlbumGlobalIndex(String name) {
		return list.indexOf(name);
	}
}
