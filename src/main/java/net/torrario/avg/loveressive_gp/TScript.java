/*
 * Interprets a line-based scenario script for the engine. loadScript reads a file into
 * scriptSource, and tick calls analysis again and again to sort the next line into a blank, a
 * comment, a '#' command or a message block. tick runs commands and hands messages to the message
 * window until one of them has to wait for a later tick. Commands drive layers, sound, flags,
 * branching, subroutine calls, select menus and saves through the shared Avg instance. While delay
 * is on, layer, bgm and se commands are queued and replayed later by tickDelay or flashDelay.
 * Conditions are evaluated by splitting the text into a tree at its lowest-priority operator,
 * pushing that tree onto stackTree, and reducing it on stackPolish.
 */
package net.torrario.avg.loveressive_gp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * スクリプトを読み込むクラスです。
 */
public class TScript {
    // 定数
    private static final String ScriptPath = "script/";
    private static final String CGPath = "cg/";
    private static final String BGPath = "bg/";
    private static final String EVPath = "ev/";

    public static final String VoicePath = "voice";
    public static final String VoiceExt = ".snd";
    /**
     * comBGM builds the BGM file as BGMPath + name + BGMExt, so "#bgm town" plays bgm/town.snd.
     */
    public static final String BGMPath = "bgm/";
    public static final String BGMExt = ".snd";
    /**
     * comSE frames an SE name the same way, so "#se door" plays se/door.snd.
     */
    private static final String SEPath = "se/";
    private static final String SEExt = ".snd";

    /**
     * loadScript wraps a bare name with ScriptPath and ScriptExt, so "initial" becomes
     * script/initial.src; decidedSelectMenu builds the same path when a label cannot be reached.
     */
    private static final String ScriptExt = ".src";
    private static final String InitialScriptFileName = "initial";

    /**
     * Set by analysis from the block terminator: a plain "*" gives Normal, which adds a trailing
     * newline in the accumulating window modes, while "*+" gives Continue, which leaves that
     * newline off so the next message carries on in the same line.
     */
    private static final int MessageEndCodeNormal = 0;
    private static final int MessageEndCodeContinue = 1;

    /**
     * Codes returned by analysis. The NoWait kinds skip setKeyWait, and the Add kinds append to
     * the text already shown instead of replacing it.
     */
    private static final int ScNone = 0;
    private static final int ScComment = 1;
    private static final int ScCommand = 2;
    private static final int ScMessage = 3;
    private static final int ScMessageNoWait = 4;
    private static final int ScMessageAdd = 5;
    private static final int ScMessageAddNoWait = 6;

    // セーブのタイトル文字列の長さ
    private static final int SaveTitleLength = 18;

    // スタックのサイズ
    private static final int StackSize = 64;

    // フラグのタイプ
    private static final int FlagTypeGlobal = 0;
    /**
     * analysisFlag picks one of these from the first letter of a flag word: s global, t title-menu
     * (stored as a boolean), f local, w local shifted by settings.localFlagSize. The letters b, d,
     * p, m and a, and any other text, give FlagTypeValue, where index carries the value itself.
     */
    private static final int FlagTypeTitleMenu = 1;
    private static final int FlagTypeLocal = 2;
    private static final int FlagTypeLocal2 = 3;
    private static final int FlagTypeValue = 4;

    /**
     * Length in milliseconds of the buzz given for select, fselect and map starts; vibrate drops
     * it when vibration mode is off.
     */
    private static final int VibrateTime = 500;

    // 色の名前テーブル
    private static final String ColorNameTable[] = { "black", "blue", "gray",
            "green", "red", "white", "yellow", "purple", "aqua" };

    // 色の値テーブル
    private static final int ColorValueTable[] = { 0xff000000, 0xff0000ff,
            0xff808080, 0xff00ff00, 0xffff0000, 0xffffffff, 0xffffff00,
            0xffff00ff, 0xff00ffff };

    // ワイプの名前テーブル
    private static final String WipeNameTable[] = { "flash", "fade", "htblind",
            "hbblind", "vlblind", "vrblind", "ttob", "btot", "ltor", "rtol",
            "hin", "hout", "vin", "vout", "hshutter", "vshutter", "boxin",
            "boxout", "rrotate", "lrotate", "scrollup", "scrolldown",
            "scrollleft", "scrollright", "shake", "shakev", "shakeh" };

    // ワイプの値テーブル
    private static final int WipeValueTable[] = { 1, 2, 5, 6, 7, 8, 9, 10, 11,
            12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 29,
            30, 31 };

    // 移動量テーブル
    private static final int shiftX[] = new int[10];
    private static final int shiftY[] = new int[10];
    static {
        shiftX[1] = -200;
        shiftX[2] = 200;
        shiftX[5] = -30;
        shiftX[6] = 30;
        shiftY[3] = -150;
        shiftY[4] = 150;
        shiftY[7] = -20;
        shiftY[8] = 20;
        shiftY[9] = -300;
    }

    // ランダムワイプの画像名テーブル
    private static final String RandomWipe[] = { "rule_blind", "rule_y_blind",
            "rule_center", "rule_y_center", "rule_top", "rule_bottom",
            "rule_right", "rule_right2", "rule_right3", "rule_left",
            "rule_left2", "rule_left3", "rule_circle", "rule_circle2",
            "rule_circle3", "rule_clock", "rule_clock2", "rule_fractal",
            "rule_kousi", "rule_kousi2", "rule_light", "rule_light2",
            "rule_rotate" };

    // 変数
    private boolean scriptLoadingFlag;
    /**
     * Menu number set by "#setselect n"; decidedSelectMenu records the chosen option under this
     * number.
     */
    public int selectNo;
    private Select select[]; // セレクトメニューのラベルと表示文字列
    private List<String> scriptSource; // スクリプトのソース
    private String scriptCommand[]; // スクリプトのコマンド
    private int scriptCounter; // スクリプトのカウンタ（同時に行数を表す）
    public String analysedScript;
    private String loadFileName; // ロードファイルの名前
    private int loadErrorCounter; // ロードエラーの回数

    private boolean syncWait; // レイヤのSYNCを待つか待たないか
    private List<String> syncList = new ArrayList<String>(); // SYNCを待つレイヤのリスト
    private boolean mesShakeWait; // メッセージウィンドウがSHAKEを待つか待たないか
    private boolean delayFlag; // DELAYコマンド有効/無効
    /**
     * Milliseconds added to the current tick time when a command is queued while delay is on.
     */
    private int delayTime; // ディレイの時間

    // 既読のポインタテーブル
    private int kidokuPointerList[];
    /**
     * -1 when the loaded script has no "#kidoku" line; otherwise the base index into the global
     * read flags, so entry i of kidokuPointerList maps to flag kidokuOffset + i.
     */
    private int kidokuOffset;

    private boolean animationSet = false;

    /**
     * Default extensions; the constructor switches both to ".img" when settings.fileExtIsImg is
     * set, while comLayer builds its own names with ".img" in every case.
     */
    private String BGExt = ".jpg";
    private String CGExt = ".png";

    // 変数
    public long scriptWaitTimer;

    /**
     * Lines of the current message block, filled by analysis and joined with '\n' in tick; the
     * constructor replaces this list once more.
     */
    private List<String> scriptmessage = new ArrayList<String>();
   
    /**
     * Holds the expression tree pushed root first, then right subtree, then left subtree, so
     * popping it yields the tokens in postfix order.
     */
    private String[] stackTree;
    private int stackTreePointer;
    /**
     * Operand stack for the postfix reduction; each operator pops its operands and pushes one
     * result.
     */
    private int stackPolish[];
    private int stackPolishPointer;
    /**
     * Written only by analysis when it reads a message block, and read by tick for the same block.
     */
    private int messageEndCode;

    // layer show/hide の表示方法ごとの移動量
    private final Map<String, TPoint> ShowLayerMap = new HashMap<String, TPoint>() {
        {
            // Start offsets per show mode. For show the layer is placed at (x + p.x, y + p.y) and
            // moves to (x, y): with "→" and x = 400 it starts at 200 and slides right to 400. Hide
            // moves by (-p.x, -p.y). Modes not in the map fall back to "fade".
            put("notime", new TPoint(0, 0));
            put("fade", new TPoint(0, 0));
            put("\u2192", new TPoint(-200, 0));
            put("\u2190", new TPoint(200, 0));
            put("\u2193", new TPoint(0, -150));
            put("\u2191", new TPoint(0, 150));
            put("\u2192\u2192", new TPoint(-30, 0));
            put("\u2190\u2190", new TPoint(30, 0));
            put("\u2193\u2193", new TPoint(0, -20));
            put("\u2191\u2191", new TPoint(0, 20));
            put("fall", new TPoint(0, 0));
        }
    };

    /**
     * The Activity given to the constructor; every engine subsystem, save slot and flag store is
     * reached through it.
     */
    private Avg avg;

    // コンストラクタ
    public TScript(Context context) {
        // The context must be an Avg instance, otherwise the cast below throws ClassCastException.
        super();

        // コアシステムのインスタンスにコンテキストをキャスト
        this.avg = (Avg) context;

        // ファイル拡張子の初期化
        if (avg.settings.fileExtIsImg) {
            // Both the background and CG extensions change together; no shown method reads these
            // two fields.
            BGExt = ".img";
            CGExt = ".img";
        }

        // 変数初期化
        scriptmessage = new ArrayList<String>();
        // Both expression stacks are allocated once and reused; checkExpression and getExpression
        // reset their pointers, and an expression may yield at most StackSize tree nodes.
        stackTree = new String[StackSize];
        stackPolish = new int[StackSize];
    }

    private void initialize() {
    }

    public boolean loadScript(String filename) {
        boolean ret = false;
        // Example: "prologue" becomes script/prologue.src, and that full path is what the status
        // name records.
        filename = ScriptPath + filename + ScriptExt;
        // The status name is set before the load is known to work; nextScript, callScript and
        // returnScript put the previous name back when this method returns false.
        avg.localdata.script.getStatus().setName(filename);
        List<String> temp = avg.tstorage.loadScript(filename);
        if (temp != null) {
            scriptSource = temp;
            scriptCounter = 0;
            scriptLoadingFlag = false;
            // Must follow the assignment of scriptSource, because it scans the new lines for
            // "#kidoku" and '*' terminators.
            initializeKidoku();
            syncWait = false;
            // Sync waits named by the previous script are dropped so tick does not block on its
            // layers; queued delay entries in delayList are kept.
            syncList.clear();
            mesShakeWait = false;
            delayFlag = false;
            ret = true;
        } else {
            // A failed load only shows a short toast; the caller decides how to recover.
            Toast.makeText(avg, "file not found:" + filename, Toast.LENGTH_SHORT).show();
        }
        return ret;
    }

    public boolean loadInitialScript() {
        return loadScript(InitialScriptFileName);
    }

    /**
     * Only loadScript assigns this flag in the code here, and it sets it to false.
     */
    public boolean isLoading() {
        return scriptLoadingFlag;
    }

    public void setScriptCounter(int i) {
        scriptCounter = i;
    }

    public int getScriptCounter() {
        return scriptCounter;
    }

    /**
     * Returns 0 before any script has loaded, so callers can use it without a null check.
     */
    public int getScriptSourceSize() {
        return scriptSource != null ? scriptSource.size() : 0;
    }

    /**
     * File name and line of the command being run, taken at each loop step in tick before analysis
     * moves scriptCounter; commands that save store these so a load restarts on that command.
     */
    private String scriptNameSave;
    private int scriptCounterSave;

    // 解析
    private int analysis() {
        // Reads the line at scriptCounter, classifies it, and moves scriptCounter past everything
        // it consumed. Blank lines give ScNone; lines starting with ';' or '.' give ScComment. '#'
        // lines give ScCommand and fill scriptCommand. Anything else gives a message code and fills
        // scriptmessage. Only spaces and tabs count as leading blanks here.
        int i, startindex, analysiscode;
        char scriptletter;
        int scriptLength;
        boolean nextword;
        int offset = 0;
        scriptletter = 0;

        // 解析するスクリプトの文字数を調べる
        scriptLength = scriptSource.get(scriptCounter).length();

        // スペースとタブをカットする
        for (; offset < scriptLength; offset++) {
            // After this loop scriptletter holds the first non-blank character, or the last blank
            // when the whole line is blank.
            scriptletter = scriptSource.get(scriptCounter).charAt(offset);
            if (scriptletter != ' ' && scriptletter != '\t') {
                break;
            }
        }

        // 空の行だったら、処理なし
        if (offset == scriptLength) {
            // A blank or whitespace-only line is consumed with no action.
            analysiscode = ScNone;
            scriptCounter++;

            // コメントだったら、処理なし
        } else if (';' == scriptletter || '.' == scriptletter) {
            // A ';' or '.' as first non-blank character makes the whole line a comment.
            analysiscode = ScComment;
            scriptCounter++;

            // コマンドだったら、コマンドを調べる
        } else if ('#' == scriptletter) {

            analysiscode = ScCommand;

            // コマンド配列のサイズを調べる
            boolean firstSpace = false;
            // First pass counts words: commandNum starts at 1 and rises each time a non-space
            // follows a space. Example: "#layer show bg" gives 3.
            int commandNum = 1;

            // スクリプトのコマンドを初期化
            scriptCommand = null;

            // デバッグ用に解析コマンドを保存
            analysedScript = "" + scriptCounter + "\n"
                    + scriptSource.get(scriptCounter);

            // スクリプトのコマンドから余計なコメントを削除
            String script = scriptSource.get(scriptCounter);
            // Everything from the first ';' on is dropped, including a ';' inside an argument.
            // Example: "#bgm town ;loop" becomes "#bgm town ", which still counts as two words
            // because the trailing space is never followed by a non-space.
            i = script.indexOf(';');
            if (i > 0) {
                script = script.substring(0, i);
            }

            // Only ' ' separates words in both passes; a tab stays inside a word.
            for (i = offset + 1; i < script.length(); i++) {
                if (firstSpace) {
                    if (' ' != script.charAt(i)) {
                        commandNum++;
                        firstSpace = false;
                    }
                } else {
                    if (' ' == script.charAt(i)) {
                        firstSpace = true;
                    }
                }
            }

            // コマンド配列を作成してコマンドを代入
            scriptCommand = new String[commandNum];
            firstSpace = false;
            nextword = false;
            // Starting after the '#' keeps it out of the command name, so scriptCommand[0] is the
            // bare name such as "layer".
            startindex = offset + 1;
            commandNum = 0;

            // Second pass: a space closes the open word and stores it lowercased. File names and
            // labels therefore reach the handlers in lowercase, and gotoLabel lowercases source
            // labels to match.
            for (i = offset + 1; i < script.length(); i++) {
                if (nextword) { // 次の文字を調べる
                    if (' ' != script.charAt(i)) {
                        startindex = i;
                        nextword = false;
                    }
                } else { // まだ次の文字ではない
                    if (' ' == script.charAt(i)) {
                        scriptCommand[commandNum++] = script.substring(
                                startindex, i).toLowerCase();
                        nextword = true;
                    }
                }
            }

            // When the line does not end in a space the last word is still open, and it is stored
            // here.
            if (false == nextword) { // 行末までスペースではない文字の場合
                scriptCommand[commandNum++] = script.substring(startindex,
                        script.length()).toLowerCase();
            }

            // 次の行へ
            scriptCounter++;
        } else {
            // メッセージ行の解析
            scriptmessage.clear();
            // Each new block starts as a plain waiting message; the terminator line may change the
            // code and end mode below.
            analysiscode = ScMessage;
            messageEndCode = MessageEndCodeNormal;

            // メッセージウィンドウの行数分だけメッセージを読み込む
            int nowLine = 0;
            // maxLine is the window's line count and nowLine counts the body lines read so far.
            int maxLine = avg.tMessage.meswin.getWindowLineCount();

            // スクリプトからセリフを取得
            while (avg.tMessage.meswin.getMode() != 0
                    || avg.tMessage.meswin.getMode() != 2
                    || nowLine < maxLine) {
                // Each pass reads one source line; a blank line ends the block without a
                // terminator.
                scriptLength = scriptSource.get(scriptCounter).length();
                i = TF.skipSpace(scriptSource.get(scriptCounter), 0);
                if (i == scriptLength) {
                    break;
                } else if ('*' == scriptSource.get(scriptCounter).charAt(i)) {
                    // "*" ends a normal waiting message, "*+" keeps the code but sets Continue,
                    // and "**" makes it an Add message. For a lone "*", charAt(i + 1) throws and
                    // the catch keeps the defaults.
                    analysiscode = ScMessage;
                    messageEndCode = MessageEndCodeNormal;
                    try {
                        if ('+' == scriptSource.get(scriptCounter).charAt(i + 1)) {
                            messageEndCode = MessageEndCodeContinue;
                        } else if ('*' == scriptSource.get(scriptCounter).charAt(
                                i + 1)) {
                            analysiscode = ScMessageAdd;
                        }
                    } catch (StringIndexOutOfBoundsException e) {
                        // ignore
                    }
                    // Each break leaves scriptCounter on the terminator line; the increment after
                    // the loop consumes it. Example: "【A】", "Hello", "*" gives scriptmessage
                    // ["【A】", "Hello"] and stops on the line after "*".
                    break;
                } else if ('+' == scriptSource.get(scriptCounter).charAt(i)) {
                    // "+" ends a message that does not wait for a key, and "++" appends without
                    // waiting.
                    analysiscode = ScMessageNoWait;
                    // 継続スクリプトは強制的に改ページだけ
                    try {
                        if ('+' == scriptSource.get(scriptCounter)
                                .charAt(i + 1)) {
                            analysiscode = ScMessageAddNoWait;
                        }
                    } catch (StringIndexOutOfBoundsException e) {
                        // ignore
                    }
                    break;
                } else {
                    // A first line that starts with '【' holds a speaker name; it is stored without
                    // counting toward nowLine, so it does not use up a window line.
                    if ((nowLine == 0)
                            && ('\u3010' == scriptSource.get(scriptCounter)
                                    .charAt(i))) { // 名前登録
                        scriptmessage.add(scriptSource.get(scriptCounter++)
                                .substring(i, scriptLength));
                    } else {
                        scriptmessage.add(scriptSource.get(scriptCounter++)
                                .substring(i, scriptLength));
                        nowLine++;
                    }
                }
            }

            // 次の行へ
            scriptCounter++;

            // メッセージが何もない場合は未行動に切り換え
            if (0 == scriptmessage.size())
                analysiscode = ScNone;
        }
        return analysiscode;
    }

    // スクリプトを進める
    public void tick(long ct) {
        // Called once per frame with time ct. It returns early while a layer, shake or judgement
        // wait is active; otherwise it runs lines until one command or message breaks out or the
        // source ends.
        int i, analysiscode, staffRollTime;

        // スクリプトカウンタがソースの行数以上の場合はこれ以上は処理しない
        if (scriptCounter >= scriptSource.size())
            return;

        // レイヤのSYNCウェイト
        Iterator<String> layers = syncList.iterator();
        // Listed layers are removed one by one as their actions finish; the first layer still
        // moving ends the tick, so the script resumes only after every listed layer is idle.
        while (layers.hasNext()) {
            if (avg.tCanvasDelta.isLayerAction(layers.next()))
                return;

            layers.remove();
        }

        // レイヤのウェイト
        if (syncWait == true) {
            // syncWait waits on every layer at once; it is set by "#layer sync" without a name and
            // by hide all or hide allchar.
            if (avg.tCanvasDelta.isLayerAction())
                return;

            syncWait = false;
        }

        // メッセージシェイクウェイト
        if (mesShakeWait) {
            if (avg.tCanvasDelta.isMessageWindowShake())
                return;

            mesShakeWait = false;
        }

        // リアルタイムパラメータ判定ウェイト
        if (avg.tLoveJudgement.isBusy()) {
            // While the judgement display is busy it gets the tick instead of the script.
            avg.tLoveJudgement.tick();
            return;
        }

        // BGM/SEはループ終了後にまとめて再生する
        String delayBgm[] = null;
        // bgm and se commands are only collected during the loop and played after it, so if
        // several arrive in one run only the last of each is heard.
        String delaySe[] = null;

        do {
            // Taken before analysis advances scriptCounter, so they point at the line about to
            // run.
            scriptNameSave = avg.localdata.script.getStatus().getName();
            scriptCounterSave = scriptCounter;
            analysiscode = analysis();

            // A command that breaks ends this tick; one that does not lets the loop go on to the
            // next line in the same tick.
            if (analysiscode == ScCommand) {
                // ディレイコマンド中の場合
                if (delayFlag == true
                        && ("layer".equals(scriptCommand[0])
                                || "se".equals(scriptCommand[0]) || "bgm"
                                    .equals(scriptCommand[0]))) {
                    // While delay is on, layer, se and bgm are copied into delayList due at ct +
                    // delayTime instead of running. Example: delayTime 500 at ct 10000 makes the
                    // entry due when tickDelay sees ct of 10500 or more.
                    delayList.add(new delayClass(scriptCommand, delayTime + ct));
                } 
                
                else if ("layer".equals(scriptCommand[0])) {
                    // comLayer returns true when the command must be waited for, such as a wipe or
                    // a synced animation.
                    if (comLayer(scriptCommand, ct) == true)
                        break;
                } 
                
                else if ("face".equals(scriptCommand[0])) {
                    // "#face clear" clears the face window; a name alone sets it, and a name with
                    // x and y, four words in total, also places it.
                    if ("clear".equals(scriptCommand[1]))
                        avg.tMessage.meswin.setFaceWindow("clear");
                    else {
                        if (scriptCommand.length < 4)
                            avg.tMessage.meswin.setFaceWindow(scriptCommand[1]);
                        else
                            avg.tMessage.meswin.setFaceWindow(scriptCommand[1],
                                    TF.strToInt(scriptCommand[2]),
                                    TF.strToInt(scriptCommand[3]));
                    }
                } 
                
                else if ("bgm".equals(scriptCommand[0])) {
                    // Replaces any bgm already held in this run; it plays after the loop.
                    i = scriptCommand.length;
                    delayBgm = new String[i];
                    System.arraycopy(scriptCommand, 0, delayBgm, 0, i);
                }
                
                else if ("se".equals(scriptCommand[0])) {
                    // "#se wait" first plays an se held earlier in this run so the wait covers it,
                    // then starts the SE wait and ends the tick.
                    if ("wait".equals(scriptCommand[1])) {
                        // 前のSEの再生
                        if (delaySe != null) {
                            comSE(delaySe, 0);
                            delaySe = null;
                        }

                        // SEの終了を待つ
                        comSE(scriptCommand, 0);
                        break;
                    }

                    // Any other se command is held like bgm, and a later one in the same run
                    // replaces it.
                    i = scriptCommand.length;
                    delaySe = new String[i];
                    System.arraycopy(scriptCommand, 0, delaySe, 0, i);

                } 
                
                else if ("se2".equals(scriptCommand[0])) {
                    // se2 plays at once on channel 1 using name + ".resogg", loops taken from the
                    // third word or 1, and ends the tick.
                    int loop = 1;
                    if (scriptCommand.length >= 3)
                        loop = TF.strToInt(scriptCommand[2]);
                    avg.tmediaplayer.play(1, scriptCommand[1] + ".resogg", false, loop);
                    break;
                } 
                
                else if ("voice".equals(scriptCommand[0])) {
                    // Channel 5 is stopped for "voice stop".
                    if ("stop".equals(scriptCommand[1])) {
                        avg.tmediaplayer.stop(5, true);
                        break;
                    } else if ("wait".equals(scriptCommand[1])) {
                        // "voice wait" clears the stored voice name before waiting, so the next
                        // message logs no voice.
                        avg.localdata.script.setVoice(null);
                        avg.startVoiceWait();
                        break;
                    }else
                    {
                    	// Any other word is a voice name. It is stored so the next message can log
                    	// it, but it plays only with volume above 0, voice mode on and skip off;
                    	// the tick ends either way.
                    	avg.localdata.script.setVoice(scriptCommand[1]);
                        if (avg.globaldata.environment.getVoiceVolume() > 0
                                && avg.globaldata.environment.getVoiceMode()
                                && !avg.isSkip()) {
                            avg.tmediaplayer.playVoice(scriptCommand[1]);
                        }
                        break;
                    }

                    
                }
                
                else if ("if".equals(scriptCommand[0])) {
                    // With a target word, a true condition jumps to a label or file and a false
                    // one just carries on. Without a target, a true condition runs on into the
                    // block and a false one moves to the line after the matching #else or #endif.
                    if (checkExpression(scriptCommand[1]) == true) {
                        if (scriptCommand.length >= 3) {
                            // When the jump cannot load a file, nextScript has already moved
                            // scriptCounter back onto this #if line, so the loop stops and the
                            // command runs again on the next tick.
                            if (!gotoLabelorFile(scriptCommand[2]))
                                break;
                        }
                    } else {
                        // Reaching #else in running code means the true branch has ended, so its
                        // handler skips to the line after the matching #endif; #endif itself does
                        // nothing.
                        if (scriptCommand.length < 3)
                            scriptCounter = gotoElse(scriptCounter);
                    }
                }
                
                else if ("else".equals(scriptCommand[0]))
                    scriptCounter = gotoEndif(scriptCounter);
                
                else if ("endif".equals(scriptCommand[0]))
                    ;
                
                else if ("goto".equals(scriptCommand[0])) {
                    // "file:label" loads the file and jumps to the label. A bare name is tried
                    // first as a label in this script, then as a file name. A failed jump ends
                    // the run, as #if does.
                    String labelfilename = scriptCommand[1];
                    // Example: "#goto ch2:start" loads script/ch2.src and moves to its "#label
                    // start" line.
                    int colon = labelfilename.indexOf(':');
                    if (colon != -1) {
                        String filename = labelfilename.substring(0, colon);
                        String label = labelfilename.substring(colon + 1);
                        if (!nextScript(filename, label))
                            break;
                    } else if (!gotoLabelorFile(labelfilename))
                        break;
                } 
                
                else if ("next".equals(scriptCommand[0])) {
                    // Stores this command's position and saves to slot 0 before leaving. If the
                    // new file does not load, the script is cleaned and the phase set to
                    // PhaseTitle, as #title does. next2 does the same without the save.
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    avg.tSaveLoad.save(0);
                    // On success loadScript has reset scriptCounter to 0, so the new file runs
                    // from its top in this same loop.
                    if (!nextScript(scriptCommand[1])) {
                        avg.cleanScript();
                        avg.setPhase(Avg.PhaseTitle);

                        break;
                    }
                } 
                
                else if ("next2".equals(scriptCommand[0])) {
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    if (!nextScript(scriptCommand[1])) {
                        avg.cleanScript();
                        avg.setPhase(Avg.PhaseTitle);

                        break;
                    }
                } 
                
                else if ("call".equals(scriptCommand[0])) {
                    // Saves, then loads the file as a subroutine for #return. With "file:label" it
                    // then jumps to that label in the called file, or runs it from the top when
                    // there is no such label or file. call2 does the same without the save.
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    avg.tSaveLoad.save(0);
                    // Example: "#call sub:mid" splits into ["sub", "mid"].
                    String temp[] = scriptCommand[1].split(":");
                    // callScript pushes the caller's name and a counter already past the #call
                    // line, so #return resumes on the next line.
                    if (callScript(temp[0]) == false)
                        break;
                    // Setting scriptCounter to 0 also undoes the decrement nextScript makes when
                    // gotoLabelorFile fails to load a file.
                    if (temp.length >= 2 && !gotoLabelorFile(temp[1]))
                        scriptCounter = 0;
                } 
                
                else if ("call2".equals(scriptCommand[0])) {
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    String temp[] = scriptCommand[1].split(":");
                    if (callScript(temp[0]) == false)
                        break;
                    if (temp.length >= 2 && !gotoLabelorFile(temp[1]))
                        scriptCounter = 0;
                } 
                
                else if ("return".equals(scriptCommand[0])) {
                    // returnScript restores the pushed counter; when the caller's file cannot
                    // load, the frame is pushed back and this #return runs again next tick.
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    avg.tSaveLoad.save(0);
                    if (returnScript() == false)
                        break;
                } 
                
                else if ("return2".equals(scriptCommand[0])) {
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    if (returnScript() == false)
                        break;
                } 
                
                else if ("select".equals(scriptCommand[0])) {
                    // Outside debug mode, select and fselect stop skip and auto before the menu;
                    // both vibrate and save slot 0 on the select line itself.
                    if (!avg.debugFlag) {
                        avg.setSkipFlag(false);
                        avg.setAutoFlag(false);
                        avg.tCanvasDelta.setIconMode(0);
                    }
                    vibrate(VibrateTime);
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    avg.tSaveLoad.save(0);
                    // For #select, flag1 = -1 has every bit set, so every option is shown, and
                    // flag2 = -1 enables them all. Each word after "select" is a label, and the
                    // caption of each option is the next source line in order.
                    if (setSelectMenu(scriptCommand.length - 1, -1, -1, 1)) {
                        avg.tSelect.makeSelect(select);
                        avg.setPhase(Avg.PhaseSelect);

                        break;
                    }
                } 
                
                else if ("fselect".equals(scriptCommand[0])) {
                    if (!avg.debugFlag) {
                        avg.setSkipFlag(false);
                        avg.setAutoFlag(false);
                        avg.tCanvasDelta.setIconMode(0);
                    }
                    vibrate(VibrateTime);
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    avg.tSaveLoad.save(0);
                    // fselect words: [1] a flag whose bits choose the shown options, [2] a flag
                    // whose bits enable them, labels from [3]. Example: 5 (binary 101) and 1 with
                    // three labels shows options 0 and 2 and enables only option 0.
                    int returnFlag = getFlag(analysisFlag(scriptCommand[1]));
                    int selectedFlag = getFlag(analysisFlag(scriptCommand[2]));
                    // When no option is shown, setSelectMenu steps past the caption lines and
                    // returns false, so the script carries on below them.
                    if (setSelectMenu(scriptCommand.length - 3, returnFlag,
                            selectedFlag, 3)) {
                        avg.tSelect.makeSelect(select);
                        avg.setPhase(Avg.PhaseSelect);

                        break;
                    }
                } 
                
                else if ("setselect".equals(scriptCommand[0])) {
                    // Only stores the menu number; the next decided menu uses it for
                    // addSelectFlag.
                    selectNo = TF.strToInt(scriptCommand[1]);
                } 
                
                else if ("map".equals(scriptCommand[0])) {
                    // "map clean" stops skip and auto, saves at this command and resets the map
                    // before any items are added.
                    if ("clean".equals(scriptCommand[1])) {
                        avg.setSkipFlag(false);
                        avg.setAutoFlag(false);
                        avg.tCanvasDelta.setIconMode(0);
                        avg.localdata.script.getStatus().setName2(scriptNameSave);
                        avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                        avg.tSaveLoad.save(0);
                        avg.tGeneralMap.initialize();
                        System.gc();
                    } 
                    
                    else if ("bg".equals(scriptCommand[1])) {
                        avg.tGeneralMap.setBG("img/" + scriptCommand[2] + ".img");
                    } 
                    
                    else if ("set".equals(scriptCommand[1])) {
                        // map set words: [2] item index, [3] image, [4] x and [5] y scaled by
                        // canvasScale, [6] a condition that must hold, [7] an optional extra word.
                        // Example: x 100 with canvasScale 1.5 gives 150.
                        if (checkExpression(scriptCommand[6])) {
                            String image = "img/" + scriptCommand[3] + ".img";
                            avg.tGeneralMap.setItem(
                                    TF.strToInt(scriptCommand[2]),
                                    image,
                                    (int) (TF.strToInt(scriptCommand[4]) * avg.tScreenStatus.canvasScale),
                                    (int) (TF.strToInt(scriptCommand[5]) * avg.tScreenStatus.canvasScale),
                                    scriptCommand.length < 8 ? null : scriptCommand[7]);
                        }
                    } 
                    
                    else if ("disabled".equals(scriptCommand[1])) {
                        avg.tGeneralMap.setDisabled(TF.strToInt(scriptCommand[2]));
                    } 
                    
                    else if ("enabled".equals(scriptCommand[1])) {
                        avg.tGeneralMap.setEnabled(
                                TF.strToInt(scriptCommand[2]));
                    } 
                    
                    else if ("window".equals(scriptCommand[1])) {
                        avg.tGeneralMap.setWindow(TF.strToInt(scriptCommand[2]),
                                TF.strToInt(scriptCommand[3]),
                                TF.strToInt(scriptCommand[4]));
                    } 
                    
                    else if ("start".equals(scriptCommand[1])) {
                        // Starting the map hides the message window and ends the tick.
                        vibrate(VibrateTime);
                        avg.tMessage.meswin.setVisible(false);

                        avg.tGeneralMap.start();
                        break;
                    }
                } 
                
                else if ("map0".equals(scriptCommand[0])) {
                    // map0 and map1 differ only in the number passed to tMap.start; both save at
                    // this command first.
                    vibrate(VibrateTime);
                    avg.tMessage.meswin.setVisible(false);
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    avg.tSaveLoad.save(0);
                    avg.tMap.start(0);

                    break;
                } 
                
                else if ("map1".equals(scriptCommand[0])) {
                    vibrate(VibrateTime);
                    avg.tMessage.meswin.setVisible(false);
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    avg.tSaveLoad.save(0);
                    avg.tMap.start(1);

                    break;
                } 
                
                else if ("set".equals(scriptCommand[0])) {
                    // Flag arithmetic reads word [1] as the target and word [2] as the source, and
                    // a plain number in [2] is a literal. Example: "#add f3 5" adds 5 to local
                    // flag 3.
                    FlagParam param1 = analysisFlag(scriptCommand[1]);
                    FlagParam param2 = analysisFlag(scriptCommand[2]);
                    // setFlag ignores FlagTypeValue targets, so writing to a literal or to b, d,
                    // p, m or a changes nothing.
                    setFlag(param1, getFlag(param2));
                } 
                
                else if ("add".equals(scriptCommand[0])) {
                    FlagParam param1 = analysisFlag(scriptCommand[1]);
                    FlagParam param2 = analysisFlag(scriptCommand[2]);
                    setFlag(param1, getFlag(param1) + getFlag(param2));
                } 
                
                else if ("sub".equals(scriptCommand[0])) {
                    FlagParam param1 = analysisFlag(scriptCommand[1]);
                    FlagParam param2 = analysisFlag(scriptCommand[2]);
                    setFlag(param1, getFlag(param1) - getFlag(param2));
                } 
                
                else if ("mul".equals(scriptCommand[0])) {
                    FlagParam param1 = analysisFlag(scriptCommand[1]);
                    FlagParam param2 = analysisFlag(scriptCommand[2]);
                    setFlag(param1, getFlag(param1) * getFlag(param2));
                } 
                
                else if ("div".equals(scriptCommand[0])) {
                    FlagParam param1 = analysisFlag(scriptCommand[1]);
                    FlagParam param2 = analysisFlag(scriptCommand[2]);
                    int tmp = 0;
                    try {
                        // A zero divisor throws ArithmeticException, which is caught and stores 0.
                        // Example: 7 divided by 2 stores 3.
                        tmp = getFlag(param1) / getFlag(param2);
                    } catch (Exception e) {
                        tmp = 0;
                    }
                    setFlag(param1, tmp);
                } 
                
                else if ("and".equals(scriptCommand[0])) {
                    FlagParam param1 = analysisFlag(scriptCommand[1]);
                    FlagParam param2 = analysisFlag(scriptCommand[2]);
                    setFlag(param1, getFlag(param1) & getFlag(param2));
                } 
                
                else if ("or".equals(scriptCommand[0])) {
                    FlagParam param1 = analysisFlag(scriptCommand[1]);
                    FlagParam param2 = analysisFlag(scriptCommand[2]);
                    setFlag(param1, getFlag(param1) | getFlag(param2));
                } 
                
                else if ("xor".equals(scriptCommand[0])) {
                    FlagParam param1 = analysisFlag(scriptCommand[1]);
                    FlagParam param2 = analysisFlag(scriptCommand[2]);
                    setFlag(param1, getFlag(param1) ^ getFlag(param2));
                } 
                
                else if ("rnd".equals(scriptCommand[0])) {
                    FlagParam param1 = analysisFlag(scriptCommand[1]);
                    FlagParam param2 = analysisFlag(scriptCommand[2]);
                    // Stores 0 up to n - 1. Example: n = 6 gives 0 to 5, and n = 0 always gives 0.
                    setFlag(param1, (int) (Math.random() * getFlag(param2)));
                } 

                else if ("dmg".equals(scriptCommand[0])) {
                    FlagParam param1 = analysisFlag(scriptCommand[1]);
                    FlagParam param2 = analysisFlag(scriptCommand[2]);
                    // Stores a random 0 to 99 plus the second value. Example: a base of 10 gives
                    // 10 to 109.
                    setFlag(param1, (int) (Math.random() * 100) + getFlag(param2));

                } 
                
                else if ("setmemory".equals(scriptCommand[0])) {
                    avg.globaldata.flags.setMemoryFlag(
                            TF.strToInt(scriptCommand[1]), true);
                } 
                
                else if ("endmemory".equals(scriptCommand[0])) {
                    // Outside memory mode this command does nothing and the script goes on.
                    if (avg.isMemorymodeFlag()) {
                        avg.cleanScript();
                        avg.setPhase(Avg.PhaseMemoryEnd);

                        break;
                    }
                } 
                
                else if ("wait".equals(scriptCommand[0])) {
                    // The deadline uses System.currentTimeMillis, not ct. Example: "#wait 1500"
                    // ends 1500 ms after this line runs; the wait phase watches scriptWaitTimer.
                    scriptWaitTimer = System.currentTimeMillis()
                            + TF.strToInt(scriptCommand[1]);
                    avg.setPhase(Avg.PhaseWait);

                    break;
                } 
                
                else if ("wait2".equals(scriptCommand[0])) {
                    scriptWaitTimer = System.currentTimeMillis()
                            + TF.strToInt(scriptCommand[1]);

                    avg.setPhase(Avg.PhaseWait2);

                    break;
                } 
                
                else if ("keywait".equals(scriptCommand[0])) {
                    // Pending keys and key codes are cleared first so an earlier press does not
                    // end the wait at once.
                    avg.tKey.clear();
                    avg.tKey.clearKeyCode();
                    avg.startKeyWait();

                    break;
                } 
                
                else if ("keywaitex".equals(scriptCommand[0])) {
                    avg.tKey.clear();
                    avg.tKey.clearKeyCode();
                    avg.startKeyWait();
                    // Same as keywait, plus the window's extended key-wait mode.
                    avg.tMessage.meswin.setKeyWaitEx(true);

                    break;
                } 
                
                else if ("vibration".equals(scriptCommand[0])) {
                    // The vibration length in milliseconds comes from word [1].
                    if (avg.globaldata.environment.getVibrationMode())
                        vibrate(TF.strToInt(scriptCommand[1]));
                } 
                
                else if ("staff".equals(scriptCommand[0])) {
                    avg.setSkipFlag(false);
                    avg.setAutoFlag(false);
                    avg.tCanvasDelta.setIconMode(0);
                    // Color comes from word [1] or settings.staffRollColor; time comes from word
                    // [2] or 3 * 60 * 1000 = 180000 ms.
                    if (scriptCommand.length >= 2)
                        i = TF.strToInt(scriptCommand[1]);
                    else
                        i = avg.settings.staffRollColor;
                    if (scriptCommand.length >= 3)
                        staffRollTime = TF.strToInt(scriptCommand[2]);
                    else
                        staffRollTime = 3 * 60 * 1000;
                    avg.tStaffRoll.start(i, staffRollTime);
                    TAnalytics.tracking("staffroll_loveressive_gp", avg);
                    break;
                } 
                
                else if ("movie".equals(scriptCommand[0])) {
                    avg.tmovie.play(scriptCommand[1]);
                    break;
                } 
                
                else if ("title".equals(scriptCommand[0])) {
                    // Clears the script before returning to the title, and ends the tick.
                    avg.cleanScript();
                    avg.setPhase(Avg.PhaseTitle);

                    break;
                } 
                
                else if ("menu".equals(scriptCommand[0])) {
                    // メニューの有効/無効を行う
                    if ("enabled".equals(scriptCommand[1])

                            || "on".equals(scriptCommand[1])) {
                        // "enabled" or "on" and "disabled" or "off" are accepted; any other word
                        // is ignored, and the loop goes on.
                        avg.setGameMenuEnabled(true);
                    } else if ("disabled".equals(scriptCommand[1])
                            || "off".equals(scriptCommand[1])) {
                        avg.setGameMenuEnabled(false);
                    }
                } else if ("autosave".equals(scriptCommand[0])) {
                    // オートセーブの有効/無効を行う
                    if ("enabled".equals(scriptCommand[1])
                            || "on".equals(scriptCommand[1])) {
                        // Uses the same on and off words as #menu; this only sets the stored
                        // auto-save switch.
                        avg.localdata.script.setAutoSave(true);
                    } else if ("disabled".equals(scriptCommand[1])
                            || "off".equals(scriptCommand[1])) {
                        avg.localdata.script.setAutoSave(false);
                    }
                }
                
                else if ("mes".equals(scriptCommand[0])) {
                    // In mode 1 the window fades in unless skipping; every other case shows it at
                    // once.
                    if ("on".equals(scriptCommand[1])) {
                        if (avg.tMessage.meswin.getMode() == 1
                                && !avg.isSkip()) {
                            avg.tMessage.meswin.fadeVisible(true);
                        } else {
                            avg.tMessage.meswin.setVisible(true);
                        }
                        break;
                    } 
                    
                    else if ("off".equals(scriptCommand[1])) {
                        if (avg.tMessage.meswin.getMode() == 1
                                && !avg.isSkip()) {
                            avg.tMessage.meswin.fadeVisible(false);
                        } else {
                            avg.tMessage.meswin.setVisible(false);
                        }
                        // Turning the window off also clears its text and the stored message, so a
                        // later load does not show old text.
                        avg.tMessage.meswin.clearString();
                        avg.localdata.script.setMessage("");
                        break;
                    } 
                    
                    else if ("cr".equals(scriptCommand[1])) {
                        // The newline is added both to the window and to the stored message so
                        // they stay in step.
                        avg.tMessage.meswin.setCR();
                        avg.localdata.script.setMessage(avg.localdata.script.getMessage()
                                + "\n");
                        break;
                    } 
                    
                    else if ("clear".equals(scriptCommand[1])) {
                        // clear does not break, so the next line runs in the same tick.
                        avg.tMessage.meswin.clearString();
                        avg.localdata.script.setMessage("");
                    } 
                    
                    else {
                        // "mes shake" takes wait, stop, or five numbers: vertical and horizontal
                        // amplitude, vertical and horizontal speed, and time. Any other mes word
                        // ends the tick with no action.
                        if ("shake".equals(scriptCommand[1])) {
                            if ("wait".equals(scriptCommand[2])) {
                                mesShakeWait = true;
                                break;
                            } else if ("stop".equals(scriptCommand[2])) {
                                avg.tCanvasDelta.stopMessageWindowShake();
                                break;
                            } else if (avg.globaldata.environment.getEffectMode()) {
                                int vAmp = TF.strToInt(scriptCommand[2]);
                                int hAmp = TF.strToInt(scriptCommand[3]);
                                int vSph = TF.strToInt(scriptCommand[4]);
                                int hSph = TF.strToInt(scriptCommand[5]);
                                int time = TF.strToInt(scriptCommand[6]);
                                // While skipping, a timed shake is dropped, but time 0 is still
                                // started.
                                if (avg.isSkip() && time != 0)
                                    break;
                                avg.tCanvasDelta.startMessageWindowShake(vAmp,
                                        hAmp, vSph, hSph, time, ct);
                            }
                        }
                        break;
                    }
                } 
                
                else if ("mesmode".equals(scriptCommand[0])) {
                    // window sets mode 0 and window2 sets mode 2, each with a frame from word [2]
                    // or 0. novel, novel1, novel2 and novel3 set modes 1, 3, 4 and 5 and clear the
                    // stored message; every mesmode ends the tick.
                    if ("window".equals(scriptCommand[1])) {
                        if (scriptCommand.length > 2)
                            avg.localdata.script.setFrameImage(TF
                                    .strToInt(scriptCommand[2]));
                        else
                            avg.localdata.script.setFrameImage(0);

                        avg.tMessage.meswin.setMode(0);
                        break;
                    } 
                    
                    else if ("window2".equals(scriptCommand[1])) {
                        if (scriptCommand.length > 2)
                            avg.localdata.script.setFrameImage(TF
                                    .strToInt(scriptCommand[2]));
                        else
                            avg.localdata.script.setFrameImage(0);

                        avg.tMessage.meswin.setMode(2);
                        break;
                    } 
                    
                    else if ("novel".equals(scriptCommand[1])) {
                        avg.tMessage.meswin.setMode(1);
                        avg.localdata.script.setMessage("");
                        break;
                    } 
                    
                    else if ("novel1".equals(scriptCommand[1])) {
                        avg.tMessage.meswin.setMode(3);
                        avg.localdata.script.setMessage("");
                        break;
                    } 
                    
                    else if ("novel2".equals(scriptCommand[1])) {
                        avg.tMessage.meswin.setMode(4);
                        avg.localdata.script.setMessage("");
                        break;
                    } 
                    
                    else if ("novel3".equals(scriptCommand[1])) {
                        avg.tMessage.meswin.setMode(5);
                        avg.localdata.script.setMessage("");
                    }
                    break;
                } 
                
                else if ("fontsize".equals(scriptCommand[0])) {
                    // "default" passes size 0; any other word is read as a number.
                    if ("default".equals(scriptCommand[1]))
                        avg.tMessage.meswin.setFontSize(0);
                    else
                        avg.tMessage.meswin.setFontSize(TF
                                .strToInt(scriptCommand[1]));
                    break;
                } 
                
                else if ("savetitle".equals(scriptCommand[0])) {
                    avg.localdata.script.setSaveTitle(scriptCommand[1]);
                }
                
                else if ("offskip".equals(scriptCommand[0])) {
                    avg.setSkipFlag(false);
                    avg.setAutoFlag(false);
                    avg.tCanvasDelta.setIconMode(0);
                } 
                
                else if ("album".equals(scriptCommand[0])) {
                    // -1 means the name is not in the album data, so no flag is set.
                    i = avg.albumdata.getAlbumGlobalIndex(scriptCommand[1]);
                    if (i != -1)
                        avg.globaldata.flags.setAlbumFlag(i, true);
                } 
                
                else if ("savepoint".equals(scriptCommand[0])) {
                    // Saves slot 0 pointing at this command without leaving the loop.
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    avg.tSaveLoad.save(0);
                } 
                
                else if ("clearboughtflag".equals(scriptCommand[0])) {
                    avg.authentication.bought = false;
                    avg.authentication.save();
                } 
                
                else if ("buycheck".equals(scriptCommand[0])) {
                    // The platform check reads word [2], so this command needs at least three
                    // words; it always ends the tick.
                    if ("android".equals(scriptCommand[2]))
                        avg.avgAuthentication();
                    break;
                } 
                
                else if ("downloadfiles".equals(scriptCommand[0])) {
                    avg.tDownloadFiles2.start(true);
                    break;
                } 
                
                else if ("storedialog".equals(scriptCommand[0])) {
                    avg.authentication.showPurchaseDialog();
                    break;
                } 
                
                else if ("log".equals(scriptCommand[0])) {

                    // The regex "\\\\n" matches a backslash followed by n, so a script text "a\nb"
                    // is logged on two lines.
                    avg.tlog.add(scriptCommand[1].replaceAll("\\\\n", "\n"), null);

                } else if ("delay".equals(scriptCommand[0])) {
                    // "off" only stops queuing, and entries already queued still run. Any other
                    // word is the delay in ms, and the first time delay turns on the save point is
                    // set to this command.
                    if ("off".equals(scriptCommand[1]))
                        delayFlag = false;
                    else {
                        if (delayFlag == false) {
                            avg.localdata.script.getStatus().setName2(scriptNameSave);
                            avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                            delayFlag = true;
                        }
                        delayTime = TF.strToInt(scriptCommand[1]);
                    }
                } 
                
                else if ("tweet".equals(scriptCommand[0])) {
                    // "enabled" records the button and shows it only while the message window is
                    // visible; "post" takes two more words and "show" and "wait" end the tick.
                    if ("enabled".equals(scriptCommand[1])) {
                        avg.localdata.script.setTsubuyakkiButton(true);
                        if (avg.tMessage.meswin.getVisible())
                            avg.tTsubuyakki.showButton(true);
                    } else if ("disabled".equals(scriptCommand[1])) {
                        avg.localdata.script.setTsubuyakkiButton(false);
                        avg.tTsubuyakki.showButton(false);
                    } else if ("post".equals(scriptCommand[1])) {
                        avg.tTsubuyakki.addTweet(scriptCommand[2],
                                scriptCommand[3]);
                        avg.tTsubuyakki.setUp();
                    } else if ("show".equals(scriptCommand[1])) {
                        avg.tTsubuyakki.show();
                        break;
                    } else if ("wait".equals(scriptCommand[1])) {
                        avg.setPhase(Avg.PhaseTweetWait);
                        break;
                    }
                } 
                
                else if ("lovejudgement".equals(scriptCommand[0])) {
                    // Shows the judgement with three words and ends the tick; later ticks stay in
                    // the isBusy branch near the top until it finishes.
                    avg.tLoveJudgement.show(scriptCommand[1], scriptCommand[2],
                            scriptCommand[3]);
                    break;
                }
            } 
            
            else if (analysiscode == ScMessage || analysiscode == ScMessageNoWait
                    || analysiscode == ScMessageAdd || analysiscode == ScMessageAddNoWait) {
                // analysis only returns a message code when at least one line was read, so get(0)
                // exists. Example: ["【A】", "Hi"] joins to "【A】\nHi".
                String message = scriptmessage.get(0);
                for (i = 1; i < scriptmessage.size(); i++) {
                    if (null == scriptmessage.get(i))
                        break;
                    message = message + '\n' + scriptmessage.get(i);
                }
                
                int messageLength = 0;
                int mesMode = avg.tMessage.meswin.getMode();
                
                // Modes 1 and 4 gather messages into one stored text: each message is appended,
                // and the save point is the line after it.
                if (mesMode == 1 || mesMode == 4) {
                    if (delayFlag == false) {
                        avg.localdata.script
                                .getStatus()
                                .setName2(avg.localdata.script.getStatus().getName());
                        avg.localdata.script.getStatus().setCounter(scriptCounter);
                    }
                    
                    // A message that is only an ideographic space is appended but not logged.
                    if (!message.equals("\u3000")) {
                        avg.tlog.add(message, avg.localdata.script.getVoice());
                    }
                    
                    // Continue, from a "*+" terminator, leaves off the newline so the next message
                    // joins this line.
                    if (messageEndCode == MessageEndCodeNormal) {
                        message = message + "\n";
                    }
                    
                    avg.localdata.script.setMessage(avg.localdata.script.getMessage() + message);
                } 
                
                else {
                    if (delayFlag == false) {
                        // scriptLoadType 0 saves at the first line of this message so a load shows
                        // it again; other values save at the line after it.
                        if (avg.settings.scriptLoadType == 0) {
                            avg.localdata.script.getStatus().setName2(scriptNameSave);
                            avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                        } else {
                            avg.localdata.script
                                    .getStatus()
                                    .setName2(
                                            avg.localdata.script.getStatus()
                                                    .getName());
                            avg.localdata.script.getStatus().setCounter(scriptCounter);
                        }
                    }
                    
                    // Plain messages replace the stored text and copy the voice into Voice2; Add
                    // messages append and join the voices.
                    if (analysiscode != ScMessageAdd
                            && analysiscode != ScMessageAddNoWait) {
                        avg.tlog.add(message, avg.localdata.script.getVoice());
                        avg.localdata.script.setMessage(message);
                        avg.localdata.script.setVoice2(avg.localdata.script.getVoice());
                    } 
                    
                    else {
                        try {
                            avg.tlog.addplus(message,
                                    avg.localdata.script.getVoice());
                            // messageLength is the stored length before the append; addString uses
                            // it to know where the new part begins. Example: "Hello" plus "World"
                            // passes 5.
                            messageLength = avg.localdata.script.getMessage()
                                    .length();
                            avg.localdata.script.setMessage(avg.localdata.script
                                    .getMessage() + message);
                            avg.localdata.script.setVoice2(TF.joinVoice(
                                    avg.localdata.script.getVoice2(), avg.localdata.script.getVoice()));
                        } catch (Exception e) {
                            // On any exception the stored text is logged and shown as a whole
                            // message instead, and the Add code becomes its plain form.
                            message = avg.localdata.script.getMessage();
                            i = message.indexOf('\u3011');
                            // A '】' followed by 'n' becomes '】' and a newline. Example: "【A】nHi"
                            // becomes "【A】\nHi".
                            if (i > 0 && message.charAt(i + 1) == 'n') {
                                message = message.substring(0, i + 1) + '\n'
                                        + message.substring(i + 2);
                            }
                            avg.tlog.add(message, avg.localdata.script.getVoice2());
                            avg.localdata.script.setMessage(message);
                            
                            if (analysiscode == ScMessageAdd)
                                analysiscode = ScMessage;
                            else if (analysiscode == ScMessageAddNoWait)
                                analysiscode = ScMessageNoWait;
                        }
                    }
                }
                
                // Any message ends delay mode; entries already queued still run.
                delayFlag = false;
                
                if (analysiscode == ScMessage || analysiscode == ScMessageNoWait)
                    avg.tMessage.meswin.setString(message);
                else if (analysiscode == ScMessageAdd
                        || analysiscode == ScMessageAddNoWait) {
                    avg.tMessage.meswin.addString(
                            avg.localdata.script.getMessage(), messageLength);
                }
                
                // Only the NoWait kinds leave the key wait off.
                if (analysiscode != ScMessageNoWait
                        && analysiscode != ScMessageAddNoWait) {
                    avg.tMessage.meswin.setKeyWait(true);
                }
                
                // startMessage gets true only for ScMessage and ScMessageAdd.
                avg.tMessage.startMessage(analysiscode == ScMessage
                        || analysiscode == ScMessageAdd);
                avg.tKey.clearKeyCode();
                // kidokuPointerList holds the line after each '*' terminator, which is where
                // scriptCounter stands after a '*'-ended block. On a match, skip stops when
                // skip-all is off and the message is unread, and then the message is marked read.
                if (kidokuOffset >= 0) {
                    for (i = 0; i < kidokuPointerList.length; i++) {
                        if (kidokuPointerList[i] == scriptCounter) {
                            if (avg.getSkipFlag()) {
                                if (!avg.globaldata.environment.getSkipMode()
                                        && !avg.globaldata.flags.getKidokuFlag(kidokuOffset + i)) {
                                    avg.setSkipFlag(false);
                                    avg.tCanvasDelta.setIconMode(0);
                                }
                            }
                            // Example: kidokuOffset 200 and the third terminator in the file mark
                            // read flag 202.
                            avg.globaldata.flags.setKidokuFlag(kidokuOffset + i, true);
                            break;
                        }
                    }
                } 
                
                else {
                    // Without "#kidoku" there is no read data, so skip stops on every message
                    // unless skip-all is on.
                    if (avg.getSkipFlag()) {
                        if (!avg.globaldata.environment.getSkipMode()) {
                            avg.setSkipFlag(false);
                            avg.tCanvasDelta.setIconMode(0);
                        }
                    }
                }
                
                // A message always ends the tick.
                break;
            }
        } while (scriptSource != null && scriptCounter < scriptSource.size());

        // Held bgm and se play here with ct 0, once the loop has ended.
        if (delayBgm != null)
            comBGM(delayBgm, 0);
        if (delaySe != null)
            comSE(delaySe, 0);
    }

    //DELAY
    private List<delayClass> delayList = new ArrayList<delayClass>();

    /**
     * One queued command: a copy of its words, so the entry does not share the array from
     * analysis, plus the time at which it is due.
     */
    private class delayClass {
        private String com[];
        private long time;
    
        delayClass(String _com[], long _time) {
            com = new String[_com.length];
            System.arraycopy(_com, 0, com, 0, _com.length);
            time = _time;
        }
    }

    /**
     * Runs due entries in list order and removes each one. It stops after the first entry that
     * returns true, and later due entries wait for the next call; comBGM and comSE always return
     * true.
     */
    public void tickDelay(long ct) {
        Iterator<delayClass> dci = delayList.iterator();
        while (dci.hasNext()) {
            delayClass dc = dci.next();

            // Example: an entry due at 10500 runs on the first call with ct of 10500 or more.
            if (ct >= dc.time) {
                boolean result = false;

                String com = dc.com[0];
                if ("layer".equals(com))
                    result = comLayer(dc.com, ct);
                else if ("bgm".equals(com))
                    result = comBGM(dc.com, ct);
                else if ("se".equals(com))
                    result = comSE(dc.com, ct);
                else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(avg);
                    dialog.setMessage("delay error:" + dc.com[0]);
                    dialog.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                }
                            });
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.create().show();
                }

                dci.remove();

                // A synced or wipe layer command, or any bgm or se, ends this call.
                if (result == true)
                    break;
            }
        }
    }

    /**
     * Runs every queued entry at once whatever its time. Layer commands get ct 0, which the layer
     * handlers treat like skipping, and only the last bgm and last se are played, after the loop.
     */
    public void flashDelay() {
        String delayBgm[] = null;
        String delaySe[] = null;
        Iterator<delayClass> dci = delayList.iterator();

        while (dci.hasNext()) {
            delayClass dc = dci.next();
        	
			String com = dc.com[0];
        	
            // Example: two queued bgm entries leave only the second in delayBgm.
            if ("layer".equals(com))    comLayer(dc.com, 0);
            else if ("bgm".equals(com)) delayBgm = dc.com;
            else if ("se".equals(com))  delaySe = dc.com;
            else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(avg);
                dialog.setMessage("delay error:" + dc.com[0]);
                dialog.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                            }
                        });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                dialog.setCancelable(false);
                dialog.create().show();
            }
                
        	dci.remove();
        }

        if (delayBgm != null) {
            comBGM(delayBgm, 0);
        }
        if (delaySe != null) {
            comSE(delaySe, 0);
        }
    }

    /**
     * Drops every queued entry without running it.
     */
    public void clearDelay() {
    	delayList.clear();
    }
    
    // レイヤコマンドの処理
    private boolean comLayer(String scom[], long ct) {
        // scom[0] is "layer", scom[1] the subcommand, and scom[2] the layer name, or null when
        // absent. A true return tells the caller to stop and wait.
        String com = scom[1];
        String subcom;
        int i;

        if (scom.length > 2)
            subcom = scom[2];
        else
            subcom = null;

        if ("initialize".equals(com))
            avg.tCanvasDelta.clearLayers();
        else if ("wipe".equals(com)) {
            // wipe: word [2] is the wipe name and [3] a number; it always ends the tick.
            i = TF.strToInt(scom[3]);
            if (avg.tDebug != null)
                avg.tDebug.debugString = "";
            avg.tCanvasDelta.setWipe(subcom, i);
            return true;
        } else if ("set".equals(com)) {
            // filename x y scale opacity order sync noshift front
            int x, y, opacity, order;
            float scale;
            String filename;
            boolean sync = true;
            boolean front = false;
            boolean back = false;
            boolean nocamera = false;
            boolean noshift = false;
            boolean isCharacter = false;

            // set words: [3] file, [4] x, [5] y, [6] scale, [7] opacity, [8] order, then options
            // from [9] in any order. Example: "#layer set bg room 0 0 1.0 255 1 nosync front".
            x = TF.strToInt(scom[4]);
            y = TF.strToInt(scom[5]);
            scale = TF.strToFloat(scom[6]);
            opacity = TF.strToInt(scom[7]);
            order = TF.strToInt(scom[8]);
            for (i = 9; i < scom.length; i++) {
                String str = scom[i];
                if ("nosync".equals(str))
                    sync = false;
                else if ("front".equals(str))
                    front = true;
                else if ("back".equals(str))
                    back = true;
                else if ("nocamera".equals(str))
                    nocamera = true;
                else if ("noshift".equals(str))
                    noshift = true;
                else if ("char".equals(str))
                    isCharacter = true;
            }
            // "char" picks the chr/ folder. Example: room gives img/room.img, or chr/room.img with
            // char.
            filename = (isCharacter ? "chr/" : "img/") + scom[3] + ".img";
            avg.tCanvasDelta.setLayer(subcom, filename, x, y, scale, opacity,
                    order, isCharacter);
            if (front == true)
                avg.tCanvasDelta.frontLayerOrder(subcom);
            if (back == true)
                avg.tCanvasDelta.backLayerOrder(subcom);
            avg.tCanvasDelta.setLayerNocamera(subcom, nocamera);
            avg.tCanvasDelta.setLayerNoshift(subcom, noshift);
            // set waits on its layer unless nosync was given.
            if (sync == true) {
                syncList.add(subcom);
                return true;
            }
        } else if ("capture".equals(com)) {
            avg.tCanvasDelta.captureLayer(subcom);
        } else if ("show".equals(com)) {
            // filename x y scale opacity order mode sync
            int x, y, opacity, order;
            float scale;
            String filename;
            boolean isCharacter = false;
            boolean sync;

            // Layer names in this list load from chr/, and all others from img/.
            if ("ai".equals(subcom) || "ena".equals(subcom)

                    || "garuda".equals(subcom) || "garuda2".equals(subcom)

                    || "hyougo".equals(subcom) || "kotetsu".equals(subcom)

                    || "kotora".equals(subcom) || "mao".equals(subcom)

                    || "miki".equals(subcom) || "mimi".equals(subcom)

                    || "natsume".equals(subcom) || "reo".equals(subcom)

                    || "ryo".equals(subcom) || "sumi".equals(subcom)

                    || "umi".equals(subcom)) {

                isCharacter = true;
            }

            // show needs eleven words: [3] file, [4] x, [5] y, [6] scale, [7] opacity, [8] order,
            // [9] mode, [10] sync.
            if ("nosync".equals(scom[10])) {
                sync = false;
            } else {
                sync = true;
            }

            filename = (isCharacter ? "chr/" : "img/") + scom[3] + ".img";

            x = TF.strToInt(scom[4]);

            y = TF.strToInt(scom[5]);

            scale = TF.strToFloat(scom[6]);

            opacity = TF.strToInt(scom[7]);

            order = TF.strToInt(scom[8]);

            com = scom[9];
            // Modes default to 300 ms; an unknown mode becomes fade, and notime gives 0.
            int second = 300;
            if (!ShowLayerMap.containsKey(com))
                com = "fade";
            if ("notime".equals(com))
                second = 0;
            TPoint p = ShowLayerMap.get(com);
            // fade places the layer at full opacity 255, not the given opacity. A 100 fade wipe
            // runs only when synced, not skipping, and ct is not 0.
            if ("fade".equals(com)) {
                avg.tCanvasDelta.setLayer(subcom, filename, x, y, scale, 255,
                        order, isCharacter);
                if (!avg.isSkip() && ct != 0 && sync == true)
                    avg.tCanvasDelta.setWipe("fade", 100);
            } else {
                // Other modes start at the offset with opacity 0, then move to (x, y) and fade to
                // the given opacity. Example: "→" with x 400 starts at 200 and slides right over
                // 300 ms. Skipping or ct 0 skips the first placement and gives both animations
                // time 0.
                if (!avg.isSkip() && ct != 0) {
                    avg.tCanvasDelta.setLayer(subcom, filename, x + p.x, y
                            + p.y, scale, 0, order, isCharacter);
                } else
                    second = 0;
                avg.tCanvasDelta.setLayerAnimationMove(subcom, x, y, second,
                        ct, true);
                avg.tCanvasDelta.setLayerAnimationOpacity(subcom, opacity,
                        second, ct, true);
            }

            // A file name starting with "ev" also marks its album entry; this needs at least two
            // characters in word [3].
            if ("ev".equals(scom[3].substring(0, 2))) {
                i = avg.albumdata.getAlbumGlobalIndex(scom[3]);
                if (i != -1)
                    avg.globaldata.flags.setAlbumFlag(i, true);
            }

            if (sync == true) {
                syncList.add(subcom);
                return true;
            }
        } else if ("hide".equals(com)) {
            // hide all and allchar read sync from word [3]; they take 300 ms unless nosync,
            // skipping or ct 0 makes it 0, and they wait on every layer.
            if ("allchar".equals(subcom)) {
                boolean sync;
                if ("nosync".equals(scom[3]))
                    sync = false;
                else
                    sync = true;
                avg.tCanvasDelta.hideLayerAllChar(
                        sync && !avg.isSkip() && ct != 0 ? 300 : 0, ct);
                if (sync == true) {
                    syncWait = true;
                    return true;
                }
            } else if ("all".equals(subcom)) {
                boolean sync;
                if ("nosync".equals(scom[3]))
                    sync = false;
                else
                    sync = true;
                avg.tCanvasDelta.hideLayerAll(
                        sync && !avg.isSkip() && ct != 0 ? 300 : 0, ct);
                if (sync == true) {
                    syncWait = true;
                    return true;
                }
            } else {
                // Single hide: [3] mode, [4] time, [5] sync. It moves by the negated offset, so
                // "→" at (-200, 0) moves 200 px right while fading to 0.
                com = scom[3];
                int second = TF.strToInt(scom[4]);
                boolean sync;
                if ("nosync".equals(scom[5]))
                    sync = false;
                else
                    sync = true;
                if (!ShowLayerMap.containsKey(com))
                    com = "fade";
                // notime, skipping or ct 0 hides the layer at once, but a synced hide still adds
                // it to syncList.
                if (com.equals("notime") || avg.isSkip() || ct == 0) {
                    avg.tCanvasDelta.setLayerVisible(subcom, false);
                } else {
                    TPoint p = ShowLayerMap.get(com);
                    avg.tCanvasDelta.setLayerAnimationMoveOffset(subcom, -p.x,
                            -p.y, second, ct, true);
                    avg.tCanvasDelta.setLayerAnimationMoveLoop(subcom, false);
                    avg.tCanvasDelta.setLayerAnimationOpacity(subcom, 0,
                            second, ct, true);
                    avg.tCanvasDelta.hideLayer(subcom);
                }
                if (sync) {
                    syncList.add(subcom);
                    return true;
                }
            }
        } else if ("delete".equals(com)) {
            avg.tCanvasDelta.deleteLayer(subcom);
        } else if ("mask".equals(com)) {
            avg.tCanvasDelta.setLayerMask(subcom, "img/" + scom[3] + ".img");
        } else if ("blur".equals(com)) {
            // 何もしない
        } else if ("file".equals(com)) {
            String filename;
            boolean isCharacter = false;
            if ("ai".equals(subcom) || "ena".equals(subcom)
                    || "garuda".equals(subcom) || "garuda2".equals(subcom)
                    || "hyougo".equals(subcom) || "kotetsu".equals(subcom)
                    || "kotora".equals(subcom) || "mao".equals(subcom)
                    || "miki".equals(subcom) || "mimi".equals(subcom)
                    || "natsume".equals(subcom) || "reo".equals(subcom)
                    || "ryo".equals(subcom) || "sumi".equals(subcom)
                    || "umi".equals(subcom)) {
                isCharacter = true;
            }
            // Uses the same name list as show to choose chr/ or img/.
            filename = (isCharacter ? "chr/" : "img/") + scom[3] + ".img";
            avg.tCanvasDelta.setFilename(subcom, filename);
        } else if ("move".equals(com)) {
            // x y time [offset] sync
            int x, y, second;
            boolean offset = false;
            boolean sync = true;

            // move: [3] x, [4] y, [5] time. With seven words [6] is sync; with eight, [6] may be
            // "offset" and [7] is sync; with six, it waits. Example: "#layer move bg 10 0 500
            // offset nosync".
            x = TF.strToInt(scom[3]);
            y = TF.strToInt(scom[4]);
            second = TF.strToInt(scom[5]);
            if (scom.length == 7) {
                if ("nosync".equals(scom[6]))
                    sync = false;
                else
                    sync = true;
            } else if (scom.length == 8) {
                offset = "offset".equals(scom[6]);
                if ("nosync".equals(scom[7]))
                    sync = false;
                else
                    sync = true;
            }
            // Skipping or ct 0 makes the move instant.
            if (avg.isSkip() || ct == 0)
                second = 0;
            avg.tCanvasDelta.setLayerAnimationMove(subcom, x, y, second, ct,
                    true, offset);
            avg.tCanvasDelta.setLayerAnimationMoveLoop(subcom, false);
            if (sync == true) {
                syncList.add(subcom);
                return true;
            }
        } else if ("moveaction".equals(com)) {

            // moveaction: word [3] holds steps "x,y,ms" joined by ':'. Example:
            // "10,0,200:-10,0,200" is two steps summing to (0, 0).
            int x, y, sumX = 0, sumY = 0, second;

            String actions;
            boolean offset = false;
            boolean sync = true;
            boolean change = true;
            boolean loop = false;

            actions = scom[3];

            for (i = 4; i < scom.length; i++) {
                String str = scom[i];
                if ("offset".equals(str))
                    offset = true;
                else if ("change".equals(str))
                    change = true;
                else if ("nochange".equals(str))
                    change = false;
                else if ("sync".equals(str))
                    sync = true;
                else if ("nosync".equals(str))
                    sync = false;
                else if ("loop".equals(str)) {
                    loop = true;
                    // A looping action never joins syncList and also clears syncWait; with sync on
                    // it still ends the tick.
                    syncWait = false;
                }
            }
            // The running move animation is stopped before the new steps are queued.
            avg.tCanvasDelta.stopLayerAnimationMove(subcom);

            String[] actionArray = actions.split(":");
            for (i = 0; i < actionArray.length; i++) {
                String[] param = actionArray[i].split(",");
                x = TF.strToInt(param[0]);
                sumX += x;

                y = TF.strToInt(param[1]);
                sumY += y;

                second = TF.strToInt(param[2]);

                if (avg.isSkip() == false && ct != 0) {
                    avg.tCanvasDelta.setLayerAnimationMove2(subcom, x, y,
                            second, ct, change, offset);
                }
            }

            // When skipping or ct is 0 no steps are queued; with change on, the layer jumps by the
            // summed steps if they are non-zero, so the example above does nothing.
            if (avg.isSkip() == false && ct != 0) {
                avg.tCanvasDelta.setLayerAnimationMoveLoop(subcom, loop);
                if (sync == true) {
                    if (loop == false)
                        syncList.add(subcom);
                    return true;
                }
            } else if (change && (sumX != 0 || sumY != 0))
                avg.tCanvasDelta.setLayerXY(subcom, sumX, sumY, offset);
        } else if ("scale".equals(com)) {
            int second;
            float scale;
            boolean sync = true;

            // scale: [3] scale, [4] time, [5] sync; skipping or ct 0 makes it instant.
            scale = TF.strToFloat(scom[3]);
            second = TF.strToInt(scom[4]);

            if ("nosync".equals(scom[5]))
                sync = false;
            else
                sync = true;

            if (avg.isSkip() || ct == 0)
                second = 0;

            avg.tCanvasDelta.setLayerAnimationScale(subcom, scale, second, ct,
                    true);

            avg.tCanvasDelta.setLayerAnimationScaleLoop(subcom, false);
            if (sync == true) {
                syncList.add(subcom);
                return true;
            }
        } else if ("scaleaction".equals(com)) {
            // scaleaction steps are "scale,ms". When skipping, only the last scale is applied, and
            // only with change. Example: "1.2,300:1.0,300" ends at 1.0.
            float scale = 1.0000f;
            int second;
            String actions;
            boolean sync = true;
            boolean change = true;
            boolean loop = false;

            actions = scom[3];

            for (i = 4; i < scom.length; i++) {
                String str = scom[i];
                if ("change".equals(str))
                    change = true;
                else if ("nochange".equals(str))
                    change = false;
                else if ("sync".equals(str))
                    sync = true;
                else if ("nosync".equals(str))
                    sync = false;
                else if ("loop".equals(str)) {
                    loop = true;
                    syncWait = false;
                }
            }
            avg.tCanvasDelta.stopLayerAnimationScale(subcom);

            String[] actionArray = actions.split(":");
            for (i = 0; i < actionArray.length; i++) {
                String[] param = actionArray[i].split(",");
                scale = TF.strToFloat(param[0]);

                second = TF.strToInt(param[1]);

                if (avg.isSkip() == false && ct != 0) {
                    avg.tCanvasDelta.setLayerAnimationScale2(subcom, scale,
                            second, ct, change);
                }
            }

            if (avg.isSkip() == false && ct != 0) {
                avg.tCanvasDelta.setLayerAnimationScaleLoop(subcom, loop);
                if (sync == true) {
                    if (loop == false)
                        syncList.add(subcom);
                    return true;
                }
            } else if (change)
                avg.tCanvasDelta.setLayerScale(subcom, scale);
        } else if ("opacity".equals(com)) {
            int opacity, second;
            boolean sync;

            // opacity: [3] opacity, [4] time, [5] sync; skipping or ct 0 makes it instant.
            opacity = TF.strToInt(scom[3]);
            second = TF.strToInt(scom[4]);

            if ("nosync".equals(scom[5]))
                sync = false;
            else
                sync = true;

            if (avg.isSkip() || ct == 0)
                second = 0;

            avg.tCanvasDelta.setLayerAnimationOpacity(subcom, opacity, second,
                    ct, true);

            avg.tCanvasDelta.setLayerAnimationOpacityLoop(subcom, false);
            if (sync == true) {
                syncList.add(subcom);
                return true;
            }
        } else if ("opacityaction".equals(com)) {
            // opacityaction steps are "opacity,ms"; split gives at least one step, so the last
            // step's value always replaces the initial 0 before a skip uses it.
            int opacity = 0, second;
            String actions;
            boolean sync = true;
            boolean change = true;
            boolean loop = false;

            actions = scom[3];

            for (i = 4; i < scom.length; i++) {
                String str = scom[i];
                if ("change".equals(str))
                    change = true;
                else if ("nochange".equals(str))
                    change = false;
                else if ("sync".equals(str))
                    sync = true;
                else if ("nosync".equals(str))
                    sync = false;
                else if ("loop".equals(str)) {
                    loop = true;
                    syncWait = false;
                }
            }
            avg.tCanvasDelta.stopLayerAnimationOpacity(subcom);

            String[] actionArray = actions.split(":");
            for (i = 0; i < actionArray.length; i++) {
                String[] param = actionArray[i].split(",");
                opacity = TF.strToInt(param[0]);

                second = TF.strToInt(param[1]);

                if (avg.isSkip() == false && ct != 0) {
                    avg.tCanvasDelta.setLayerAnimationOpacity2(subcom, opacity,
                            second, ct, change);
                }
            }

            if (avg.isSkip() == false && ct != 0) {
                avg.tCanvasDelta.setLayerAnimationOpacityLoop(subcom, loop);
                if (sync == true) {
                    if (loop == false)
                        syncList.add(subcom);
                    return true;
                }
            } else if (change)
                avg.tCanvasDelta.setLayerOpacity(subcom, opacity);
        } else if ("order".equals(com)) {
            // Sets the order from word [3]; front and back move the layer to an end.
            avg.tCanvasDelta.setLayerOrder(subcom, TF.strToInt(scom[3]));
        } else if ("front".equals(com))
            avg.tCanvasDelta.frontLayerOrder(subcom);
        else if ("back".equals(com))
            avg.tCanvasDelta.backLayerOrder(subcom);
        else if ("sync".equals(com)) {
            // With no name every layer is waited on, and with a name only that layer; this always
            // ends the tick.
            if (subcom == null) {
                syncWait = true;
            } else {
                syncList.add(subcom);
            }

            return true;
        } else if ("stopaction".equals(com)) {
            // stopaction and stopaction2 read sync from word [3]; stopaction2 passes true to the
            // stop call.
            boolean sync;
            if ("nosync".equals(scom[3]))
                sync = false;
            else
                sync = true;

            avg.tCanvasDelta.stopLayerAnimationAll(subcom);

            if (sync == true) {
                syncList.add(subcom);
                return true;
            }
        } else if ("stopaction2".equals(com)) {
            boolean sync;
            if ("nosync".equals(scom[3]))
                sync = false;
            else
                sync = true;

            avg.tCanvasDelta.stopLayerAnimationAll(subcom, true);

            if (sync == true) {
                syncList.add(subcom);
                return true;
            }
        } else if ("shake".equals(com)) {
            // With effect mode off this does nothing and does not wait. Words [3] to [7] are the
            // shake numbers and [8] the sync word.
            if (avg.globaldata.environment.getEffectMode()) {
                int vAmp = 0, hAmp = 0, vSph = 0, hSph = 0, time = 0;
                boolean sync = true;
                vAmp = TF.strToInt(scom[3]);
                hAmp = TF.strToInt(scom[4]);
                vSph = TF.strToInt(scom[5]);
                hSph = TF.strToInt(scom[6]);
                time = TF.strToInt(scom[7]);
                if ("nosync".equals(scom[8]))
                    sync = false;
                else
                    sync = true;

                // A shake with time 0 is always set, even when skipping or ct is 0.
                if ((!avg.isSkip() && ct != 0) || time == 0)
                    avg.tCanvasDelta.setLayerShake(subcom, vAmp, hAmp, vSph,
                            hSph, time, ct);

                if (sync == true) {
                    syncList.add(subcom);
                    return true;
                }
            }
        } else if ("negative".equals(com)) {
            boolean sync;
            if ("nosync".equals(scom[3]))
                sync = false;
            else
                sync = true;

            // Only the word "true" turns negative on, and anything else turns it off; a sync ends
            // the tick but adds nothing to syncList.
            avg.tCanvasDelta.setNegative("true".equals(subcom));
            avg.tCanvasDelta.invalidate();

            if (sync == true) {
                return true;
            }
        } else if ("camera".equals(com)) {
            // x y scale time sync
            int x, y, second;
            float scale;
            boolean sync = true;

            // camera has no layer word: [2] x, [3] y, [4] scale, [5] time, [6] sync, so subcom
            // here holds x.
            x = TF.strToInt(scom[2]);
            y = TF.strToInt(scom[3]);
            scale = TF.strToFloat(scom[4]);
            second = TF.strToInt(scom[5]);

            if ("nosync".equals(scom[6]))
                sync = false;
            else
                sync = true;

            if (avg.isSkip() || ct == 0)
                second = 0;

            avg.tCanvasDelta.setCamera(x, y, scale, second, ct);

            if (sync == true) {
                // The string "camera" is what syncList waits on.
                syncList.add(com);
                return true;
            }
        }

        // false lets tick go on with the next line.
        return false;
    }

    // BGMコマンドの処理
    private boolean comBGM(String scom[], long ct) {
        // Always returns true; channel 0 is used for BGM.
        // 停止
        if ("stop".equals(scom[1])) {
            // With a third word, Integer.valueOf parses it, which throws NumberFormatException on
            // non-digits, and the stored BGM is kept; without one, the stored BGM is cleared.
            if (scom.length >= 3) {
                avg.tmediaplayer.stop(0, Integer.valueOf(scom[2]).intValue());
            } else {
                avg.tmediaplayer.stop(0, true);
                avg.localdata.script.setBGM(null, 0);
            }
        }
        // 再生
        else {
            // Loop comes from word [2] or 0 and is stored with the path, so a save records what is
            // playing.
            int loop = 0;
            if (scom.length >= 3)
                loop = TF.strToInt(scom[2]);
            String bgm = BGMPath + scom[1] + BGMExt;
            avg.tmediaplayer.play(0, bgm, false, loop);
            avg.localdata.script.setBGM(bgm, loop);
        }

        return true;
    }

    // SEコマンドの処理
    private boolean comSE(String scom[], long ct) {
        // 停止
        if ("stop".equals(scom[1])) {
            avg.tmediaplayer.stop(1, true);
            avg.localdata.script.setSE(null, 0);
        }
        // ウェイト
        else if ("wait".equals(scom[1])) {
            avg.startSEWait();
        }
        // 再生
        else {
            // Plays on channel 1 with loop from word [2] or 1; only loop 0 is stored, so "#se rain
            // 0" is saved and "#se door" is not.
            int loop = 1;
            if (scom.length >= 3)
                loop = TF.strToInt(scom[2]);
            String se = SEPath + scom[1] + SEExt;
            avg.tmediaplayer.play(1, se, false, loop);
            if (loop == 0) {
                avg.localdata.script.setSE(se, 0);
            }
        }

        return true;
    }

    // バイブレーション
    private void vibrate(long milliseconds) {
        // The system vibrator is used only while vibration mode is on.
        if (avg.globaldata.environment.getVibrationMode()) {
            Vibrator vibrator = (Vibrator) avg
                    .getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(milliseconds);
        }
    }

    // ラベルを探す処理
    public boolean gotoLabelorFile(String label) {
        // Tries a label in the current script first and then a file of that name. It returns false
        // only when that file fails to load, and nextScript has then moved scriptCounter back by
        // one.
        boolean ret = true;
        int counter = gotoLabel(label);

        if (counter != -1)
            scriptCounter = counter;
        else
            ret = nextScript(label);

        return ret;
    }

    // ラベルを検索
    private int gotoLabel(String label) {
        String start = "label";
        int length;
        int counter, i, labelIndex;
        int skipWordLength = start.length();
        for (counter = 0; counter < scriptSource.size(); counter++) {
            length = scriptSource.get(counter).length();
            i = TF.skipSpace(scriptSource.get(counter), 0);
            if (i < length) {
                if ('#' == scriptSource.get(counter).charAt(i)) {
                    i++;
                    // The "label" word is compared case-insensitively, and the name is lowercased
                    // before comparing, so the argument must be lowercase, as analysis makes it.
                    if (length >= i + skipWordLength) {
                        // スキップしてからラベル文字列を比較
                        if (start.equals(scriptSource.get(counter)
                                .substring(i, i + skipWordLength)
                                .toLowerCase())) {
                            i += skipWordLength;
                            i = TF.skipSpace(scriptSource.get(counter), i);
                            labelIndex = i;
                            i = TF.skipWord(scriptSource.get(counter), i);

                            // すべて小文字にしてから比較
                            if (label.equals(scriptSource.get(counter)
                                    .substring(labelIndex, i)
                                    .toLowerCase())) {
                                return counter;
                            }
                        }
                    }
                }
            }
        }

        return -1;
    }

    // endifを探す処理
    private int gotoEndif(int counter) {
        String start = "endif";
        String startif = "if";

        int length;
        int i;
        int skipWordLength = start.length();
        int skipWordLengthif = startif.length();
        while (counter < scriptSource.size()) {
            length = scriptSource.get(counter).length();
            i = TF.skipSpace(scriptSource.get(counter), 0);
            if (i < length) {
                if ('#' == scriptSource.get(counter).charAt(i)) {
                    i++;
                    if (length >= i + skipWordLength
                            && start.equals(scriptSource.get(counter)
                                    .substring(i, i + skipWordLength)
                                    .toLowerCase())) {
                        return (counter + 1);
                    } else if (length >= i + skipWordLengthif
                            && startif.equals(scriptSource.get(counter)
                                    .substring(i, i + skipWordLengthif)
                                    .toLowerCase())) {
                        // ifが見つかった場合は再帰処理
                        counter = gotoEndif(counter + 1);
                        continue;
                    }
                }
            }
            counter++;
        }
        return -1;
    }

    // elseを探す処理
    private int gotoElse(int counter) {
        // Returns the line after the first #else or #endif at this level, or -1, and skips nested
        // #if blocks through gotoEndif.
        String startelse = "else";
        String startend = "endif";
        String startif = "if";
        int length;
        int i;

        int skipWordLengthelse = startelse.length();
        int skipWordLengthend = startend.length();
        int skipWordLengthif = startif.length();

        while (counter < scriptSource.size()) {
            length = scriptSource.get(counter).length();
            i = TF.skipSpace(scriptSource.get(counter), 0);
            if (i < length) {
                if ('#' == scriptSource.get(counter).charAt(i)) {
                    i++;
                    if (length >= i + skipWordLengthelse
                            && startelse.equals(scriptSource.get(counter)
                                    .substring(i, i + skipWordLengthelse)
                                    .toLowerCase())) {
                        // elseが見つかった時点でリターン
                        return (counter + 1);
                    } else if (length >= i + skipWordLengthend
                            && startend.equals(scriptSource.get(counter)
                                    .substring(i, i + skipWordLengthend)
                                    .toLowerCase())) {
                        // endifが見つかった時点でリターン
                        return (counter + 1);
                    } else if (length >= i + skipWordLengthif
                            && startif.equals(scriptSource.get(counter)
                                    .substring(i, i + skipWordLengthif)
                                    .toLowerCase())) {
                        // ifが見つかった場合はendifまで再帰処理
                        counter = gotoEndif(counter + 1);
                        continue;
                    }
                }
            }
            counter++;
        }
        return -1;
    }

    // 別スクリプトを呼ぶ処理
    public boolean nextScript(String filename) {
        // On success scriptCounter is 0 and the save point is the new file's first line. On
        // failure the name is put back and scriptCounter goes back by one.
        boolean ret = false;
        String filenameSave = avg.localdata.script.getStatus().getName();
        if (!loadScript(filename)) { // ロードに失敗した場合
            avg.localdata.script.getStatus().setName(filenameSave);
            // analysis had already moved past the calling command, so the decrement makes that
            // command run again on the next tick.
            scriptCounter--;
        } else {
            avg.localdata.script.getStatus().setName2(filename);
            avg.localdata.script.getStatus().setCounter(0);
            ret = true;
        }
        return ret;
    }

    /**
     * Same as the one-argument form, but it starts at the given line and records it as the save
     * point.
     */
    public boolean nextScript(String filename, int line) {
        boolean ret;
        String filenameSave = avg.localdata.script.getStatus().getName();
        if (!loadScript(filename)) { // ロードに失敗した場合
            avg.localdata.script.getStatus().setName(filenameSave);
            scriptCounter--;
            ret = false;
        } else {
            scriptCounter = line;
            avg.localdata.script.getStatus().setName2(filename);
            avg.localdata.script.getStatus().setCounter(line);
            ret = true;
        }
        return ret;
    }

    public boolean nextScript(String filename, String label) {
        boolean ret = false;
        String filenameSave = avg.localdata.script.getStatus().getName();
        if (!loadScript(filename)) { // ロードに失敗した場合
            avg.localdata.script.getStatus().setName(filenameSave);
            scriptCounter--;
        } else {
            int counter = gotoLabel(label);
            if (counter != -1) {
                scriptCounter = counter;
                avg.localdata.script.getStatus().setName2(filename);
                avg.localdata.script.getStatus().setCounter(counter);
                ret = true;
            }
        }
        return ret;
    }

    // CALLコマンドの処理（別スクリプトを呼ぶ）
    private boolean callScript(String filename) {
        // Stores the current name and a counter already past the #call line; the frame is pushed
        // only after the load succeeds.
        boolean ret = false;

        // スクリプトの状態を保存
        ScriptStatus data = new ScriptStatus();
        data.name = avg.localdata.script.getStatus().getName();
        data.counter = scriptCounter;

        // スクリプトのロードに失敗した場合
        if (!loadScript(filename)) {
            avg.localdata.script.getStatus().setName(data.name);
            scriptCounter = data.counter;
            // Restores the counter and moves back onto the #call line, so it runs again next tick.
            scriptCounter--;
        } else {
            // ロードに成功した場合、スタックに状態を保存
            avg.localdata.script.pushStack(data);
            ret = true;
        }

        return ret;
    }

    // RETURNコマンドの処理（呼び出し元に戻る）
    private boolean returnScript() {
        // Pops the caller's frame and reloads its file; on success the counter resumes on the line
        // after the #call.
        boolean ret = false;
        ScriptStatus data = avg.localdata.script.popStack();
        String filenameSave = avg.localdata.script.getStatus().getName();
        if (!loadScript(data.name)) {
            // The frame goes back on the stack so a retried #return finds it again.
            avg.localdata.script.pushStack(data);

            avg.localdata.script.getStatus().setName(filenameSave);
            scriptCounter--;
        } else {
            scriptCounter = data.counter;
            ret = true;
        }
        return ret;
    }

    // 選択肢を設定する
    private boolean setSelectMenu(int selectnum, int flag1, int flag2, int commandoffset) {
        // Bit i of flag1 shows option i and bits set in both flags enable it; commandoffset is the
        // index of the first label word. One caption line is consumed per option, hidden ones
        // included.
        boolean ret = false;
        int count = 0;
        int i;
        // Example: selectnum 3, flag1 5, flag2 1 give two entries, options 0 and 2, with only
        // option 0 enabled, and scriptCounter moves 3 lines.
        boolean useflag[] = new boolean[selectnum];
        for (i = 0; i < selectnum; i++) {
            if ((1 << i & flag1) != 0) {
                useflag[i] = true;
                count++;
            } else
                useflag[i] = false;
        }

        // 選択肢を設定
        if (count == 0)
            scriptCounter += selectnum;
        else {
            select = new Select[count];
            count = 0;
            for (i = 0; i < selectnum; i++) {
                if (useflag[i]) {
                    select[count] = new Select();
                    select[count].label = scriptCommand[i + commandoffset];
                    select[count].caption = scriptSource.get(scriptCounter)
                            .substring(
                                    TF.skipSpace(
                                            scriptSource.get(scriptCounter), 0),
                                    scriptSource.get(scriptCounter).length());
                    // index keeps the option's position in the full list, which stays correct when
                    // hidden options shift the shown positions.
                    select[count].index = (byte) i;

                    if ((flag1 & flag2 & (1 << i)) != 0) {
                        select[count].enabled = true;
                    } else {
                        select[count].enabled = false;
                    }

                    count++;
                }
                // Advances on every option, so hidden captions are skipped too.
                scriptCounter++;
            }
            ret = true;
        }

        return ret;
    }

    // セレクトメニューが決定された場合
    public void decidedSelectMenu(int index) {
        // index is the position in the shown list, and its label decides where to go. If neither a
        // label nor a file loads, the full script path is stored and the phase goes through
        // PhaseNextScript and PhaseDownloadScript; otherwise PhaseSelected is set.
        LogUtil.log("--decidedSelectMenu");
        if (!gotoLabelorFile(select[index].label)) {
            LogUtil.log("--decidedSelectMenu:http");
            avg.localdata.script.getStatus().setName(
                    ScriptPath + select[index].label + ScriptExt);
            avg.setPhase(Avg.PhaseNextScript);
            avg.setPhaseStack();
            avg.setPhase(Avg.PhaseDownloadScript);
        } else
            avg.setPhase(Avg.PhaseSelected);

        // The recorded value is the option's full-list position under menu selectNo.
        if (avg.isSelectFlag())
            avg.globaldata.flags.addSelectFlag(selectNo, select[index].index);

        // Local flag 0 gets the shown position, which scripts can test as f0.
        avg.localdata.flags.setLocalFlag(0, index);
    }

    // フラグの種類と番号を取り出す
    private FlagParam analysisFlag(String full) {
        // Examples: "f12" is local flag 12, "w3" is local flag localFlagSize + 3, and "25" is the
        // literal 25.
        FlagParam param = new FlagParam();
        char c = full.charAt(0);
        int i, flag;

        if (c == 's' || c == 'S') {
            param.type = FlagTypeGlobal;
            i = 1;
        } else if (c == 't' || c == 'T') {
            param.type = FlagTypeTitleMenu;
            i = 1;
        } else if (c == 'f' || c == 'F') {
            param.type = FlagTypeLocal;
            i = 1;
        } else if (c == 'w' || c == 'W') {
            param.type = FlagTypeLocal2;
            i = 1;
        } else if (c == 'b' || c == 'B') {
            param.type = FlagTypeValue;
            // b, d, p, m and a read live state into index, ignore the rest of the word, and return
            // at once.
            param.index = avg.authentication.bought ? 1 : 0;
            return param;
        } else if (c == 'd' || c == 'D') {
            param.type = FlagTypeValue;
            param.index = avg.globaldata.environment.getDownloadedFiles();
            return param;
        } else if (c == 'p' || c == 'P') {
            param.type = FlagTypeValue;
            param.index = avg.isSkip() ? 1 : 0;
            return param;
        } else if (c == 'm' || c == 'M') {
            param.type = FlagTypeValue;
            param.index = avg.isMemorymodeFlag() ? 1 : 0;
            return param;
        } else if (c == 'a' || c == 'A') {
            param.type = FlagTypeValue;
            param.index = avg.settings.adultMode ? 1 : 0;
            return param;
        } else {
            // No known letter means the whole word is a number.
            param.type = FlagTypeValue;
            i = 0;
        }

        // A type letter is stripped first. Example: "s10" parses "10".
        flag = TF.strToInt(full.substring(i, full.length()));
        param.index = flag;

        return param;
    }

    // フラグの値を取得
    private int getFlag(FlagParam param) {
        // Title-menu flags read as 1 or 0, and FlagTypeValue returns index itself.
        int flag;

        if (param.type == FlagTypeGlobal)
            flag = avg.globaldata.flags.getGlobalFlag(param.index);
        else if (param.type == FlagTypeTitleMenu) {
            flag = avg.globaldata.flags.getTitleMenuFlag(param.index) ? 1 : 0;
        } else if (param.type == FlagTypeLocal)
            flag = avg.localdata.flags.getLocalFlag(param.index);
        else if (param.type == FlagTypeLocal2)
            flag = avg.localdata.flags.getLocalFlag(avg.settings.localFlagSize
                    + param.index);
        else
            flag = param.index;

        return flag;
    }

    // フラグに値を設定
    private void setFlag(FlagParam param, int flag) {
        // Title-menu flags store flag != 0; FlagTypeValue is ignored.
        if (param.type == FlagTypeGlobal)
            avg.globaldata.flags.setGlobalFlag(param.index, flag);
        else if (param.type == FlagTypeTitleMenu) {
            avg.globaldata.flags.setTitleMenuFlag(param.index, flag != 0);
        } else if (param.type == FlagTypeLocal)
            avg.localdata.flags.setLocalFlag(param.index, flag);
        else if (param.type == FlagTypeLocal2)
            avg.localdata.flags.setLocalFlag(avg.settings.localFlagSize
                    + param.index, flag);

    }

    // 既読情報の初期化
    private void initializeKidoku() {
        // The first pass finds "#kidoku" and counts lines starting with '*'; the second pass
        // builds the table only when a number was found.
        int i, labelcount, startindex, endindex;

        // ポインターリストを空にする
        labelcount = 0;
        // kidokuOffset stays -1 unless a "#kidoku" line with digits is found; if several exist,
        // the last one wins.
        kidokuOffset = -1;

        // ラベルの個数を数える
        for (i = 0; i < scriptSource.size(); i++) {
            String stext = scriptSource.get(i);
            int slen = stext.length();
            startindex = TF.skipSpace(stext, 0);
            endindex = startindex + 7;
            if (endindex <= slen) {
                if ("#kidoku"
                        .equals(stext.substring(startindex, endindex)
                                .toLowerCase())) {
                    // 区切り文字の後に続く数字部分を取り出す
                    endindex++;
                    // One separator character after "#kidoku" is skipped, then digits are read.
                    // Example: "#kidoku 120" gives 120.
                    startindex = endindex;
                    for (; endindex < slen; endindex++) {
                        char c = stext.charAt(endindex);
                        if (c < '0' || c > '9')
                            break;
                    }
                    if (startindex < endindex)
                        kidokuOffset = TF.strToInt(stext.substring(startindex,
                                endindex));
                }
            }
            // '*' lines are counted in the same pass so the table can be sized exactly.
            if (startindex < slen && '*' == stext.charAt(startindex))
                labelcount++;
        }

        // ポインターリストの作成
        if (kidokuOffset != -1) {
            kidokuPointerList = new int[labelcount];
            labelcount = 0;

            for (i = 0; i < scriptSource.size(); i++) {
                String stext = scriptSource.get(i);
                startindex = TF.skipSpace(stext, 0);
                if (startindex < stext.length()) {
                    if ('*' == stext.charAt(startindex)) {
                        kidokuPointerList[labelcount++] = i + 1;
                    }
                }
            }
        }
    }

    // スクリプト文を解析して評価式を計算する（結果が1または0）
    public boolean checkExpression(String src) {
        // Returns true when the value is non-zero. Example: "f1>=3&&f2==0" with f1 = 5 and f2 = 0
        // gives 1, so true.
        Node root = new Node();
        root.expression = null;
        root.left = null;
        root.right = null;

        // 評価式をそのまま木にセットする
        root.expression = src;
        String exp;
        int left, right;

        // 評価式を分割し、木を作成する
        divideExpression(root);

        // スタックの初期化
        stackTreePointer = 0;
        stackPolishPointer = 0;

        // 木をたどってスタックに積む
        traverseTree(root);

        // 評価式を計算
        while (stackTreePointer > 0) {
            // Tokens come out in postfix order; operands push their values and each operator pops
            // its operands.
            exp = popStackTree();

            if ("||".equals(exp)) {
                right = popStackPolish();
                left = popStackPolish();
                // Both sides are already evaluated, so || and && do not short-circuit; the result
                // is 0 or 1.
                pushStackPolish((left == 0 && right == 0) ? 0 : 1);
            } else if ("&&".equals(exp)) {
                right = popStackPolish();
                left = popStackPolish();
                pushStackPolish(left != 0 && right != 0 ? 1 : 0);
            } else if ("|".equals(exp)) {
                // For order-free operators both pops go straight into the expression;
                // order-sensitive ones pop right first.
                pushStackPolish(popStackPolish() | popStackPolish());
            } else if ("^".equals(exp)) {
                pushStackPolish(popStackPolish() ^ popStackPolish());
            } else if ("&".equals(exp)) {
                pushStackPolish(popStackPolish() & popStackPolish());
            } else if ("==".equals(exp)) {
                pushStackPolish((popStackPolish() == popStackPolish()) ? 1 : 0);
            } else if ("!=".equals(exp)) {
                pushStackPolish((popStackPolish() != popStackPolish()) ? 1 : 0);
            } else if ("<".equals(exp)) {
                right = popStackPolish();
                left = popStackPolish();
                pushStackPolish((left < right) ? 1 : 0);
            } else if (">".equals(exp)) {
                right = popStackPolish();
                left = popStackPolish();
                pushStackPolish((left > right) ? 1 : 0);
            } else if ("<=".equals(exp)) {
                right = popStackPolish();
                left = popStackPolish();
                pushStackPolish((left <= right) ? 1 : 0);
            } else if (">=".equals(exp)) {
                right = popStackPolish();
                left = popStackPolish();
                pushStackPolish((left >= right) ? 1 : 0);
            } else if ("+".equals(exp)) {
                pushStackPolish(popStackPolish() + popStackPolish());
            } else if ("-".equals(exp)) {
                right = popStackPolish();
                left = popStackPolish();
                pushStackPolish(left - right);
            } else if ("*".equals(exp)) {
                pushStackPolish(popStackPolish() * popStackPolish());
            } else if ("/".equals(exp)) {
                right = popStackPolish();
                left = popStackPolish();
                // A zero divisor throws ArithmeticException out of this method.
                pushStackPolish(left / right);
            } else if ("%".equals(exp)) {
                right = popStackPolish();
                left = popStackPolish();
                pushStackPolish(left % right);
            } else if ("neg".equals(exp)) {
                pushStackPolish(-popStackPolish());
            } else if ("!".equals(exp)) {
                pushStackPolish((popStackPolish() == 0) ? 1 : 0);
            } else if ("~".equals(exp)) {
                pushStackPolish(~popStackPolish());
            } else {
                // Operands are read through expressionToInt, so "f3", "s10", "7" and "b" all work.
                pushStackPolish(expressionToInt(exp));
            }
        }

        // What remains on stackPolish is the value of the whole expression.
        return !(0 == popStackPolish());
    }

    // スクリプト文を解析して評価式を計算する（計算結果の値を返す）
    public int getExpression(String exp) {

        // Same reduction as checkExpression but returns the value. Example: "f1*2+1" with f1 = 4
        // gives 9.
        int left, right;

        Node r = new Node();
        r.expression = null;
        r.left = null;
        r.right = null;

        // 評価式をそのまま木にセットする
        r.expression = exp;

        // 評価式を分割し、木を作成する
        divideExpression(r);

        // スタックの初期化
        stackTreePointer = 0;
        stackPolishPointer = 0;

        // 木をたどってスタックに積む
        traverseTree(r);

        // 評価式を計算
        while (stackTreePointer > 0) {
            exp = popStackTree();

            if ("||".equals(exp)) {
                right = popStackPolish();
                left = popStackPolish();
                pushStackPolish((left == 0 && right == 0) ? 0 : 1);
            } else if ("&&".equals(exp)) {
                right = popStackPolish();
                left = popStackPolish();
                pushStackPolish(left != 0 && right != 0 ? 1 : 0);
            } else if ("|".equals(exp)) {
                pushStackPolish(popStackPolish() | popStackPolish());
            } else if ("^".equals(exp)) {
                pushStackPolish(popStackPolish() ^ popStackPolish());
            } else if ("&".equals(exp)) {
                pushStackPolish(popStackPolish() & popStackPolish());
            } else if ("==".equals(exp)) {
                pushStackPolish((popStackPolish() == popStackPolish()) ? 1 : 0);
            } else if ("!=".equals(exp)) {
                pushStackPolish((popStackPolish() != popStackPolish()) ? 1 : 0);
            } else if ("<".equals(exp)) {
                right = popStackPolish();
                left = popStackPolish();
                pushStackPolish((left < right) ? 1 : 0);
            } else if (">".equals(exp)) {
                right = popStackPolish();
                left = popStackPolish();
                pushStackPolish((left > right) ? 1 : 0);
            } else if ("<=".equals(exp)) {
                right = popStackPolish();
                left = popStackPolish();
                pushStackPolish((left <= right) ? 1 : 0);
            } else if (">=".equals(exp)) {
                right = popStackPolish();
                left = popStackPolish();
                pushStackPolish((left >= right) ? 1 : 0);
            } else if ("+".equals(exp)) {
                pushStackPolish(popStackPolish() + popStackPolish());
            } else if ("-".equals(exp)) {
                right = popStackPolish();
                left = popStackPolish();
                pushStackPolish(left - right);
            } else if ("*".equals(exp)) {
                pushStackPolish(popStackPolish() * popStackPolish());
            } else if ("/".equals(exp)) {
                right = popStackPolish();
                left = popStackPolish();
                pushStackPolish(left / right);
            } else if ("%".equals(exp)) {
                right = popStackPolish();
                left = popStackPolish();
                pushStackPolish(left % right);
            } else if ("neg".equals(exp)) {
                pushStackPolish(-popStackPolish());
            } else if ("!".equals(exp)) {
                pushStackPolish((popStackPolish() == 0) ? 1 : 0);
            } else if ("~".equals(exp)) {
                pushStackPolish(~popStackPolish());
            } else {
                pushStackPolish(expressionToInt(exp));
            }
        }

        // The last value left on stackPolish is the result.
        return popStackPolish();
    }

    // 評価式を演算子の優先度で木に分割する
    private void divideExpression(Node pRoot) {
        // Splits the node at its lowest-priority operator and recurses on both sides; a node with
        // no operator stays an operand leaf.
        if (null != pRoot) {
            // 文字列を解析し、優先順位が最も低い演算子の位置を取得
            Operator operator = getLowestPriorityOperatorPos(pRoot.expression);
            // pos -1 means the text has no operator outside brackets, so it is an operand.
            if (operator.pos != -1) {
                Node pLeftExp = null;
                Node pRightExp = new Node();

                // 二項演算子の場合は左の表現も分離
                if (operator.operator == 0) {
                    // 左の表現を分離
                    pLeftExp = new Node();
                    pLeftExp.left = null;
                    pLeftExp.right = null;
                    pLeftExp.expression = pRoot.expression.substring(0,
                            operator.pos);
                    pLeftExp.expression = removeExpressionBracket(pLeftExp.expression);
                    // Single-character pieces cannot hold an operator, so only longer ones are
                    // split again.
                    if (1 < pLeftExp.expression.length())
                        divideExpression(pLeftExp);
                }

                // 右の表現を分離
                pRightExp.left = null;
                pRightExp.right = null;
                pRightExp.expression = pRoot.expression.substring(operator.pos
                        + operator.size, pRoot.expression.length());
                pRightExp.expression = removeExpressionBracket(pRightExp.expression);
                if (1 < pRightExp.expression.length())
                    divideExpression(pRightExp);

                // root表現を変更
                if (1 < pRoot.expression.length()) {
                    // Unary operators are renamed "neg", "!" or "~" and have no left child.
                    // Example: "-f1+3" becomes + with left neg(f1) and right 3.
                    if (operator.operator == 1)
                        pRoot.expression = "neg";
                    else if (operator.operator == 2)
                        pRoot.expression = "!";
                    else if (operator.operator == 3)
                        pRoot.expression = "~";
                    else
                        pRoot.expression = pRoot.expression.substring(
                                operator.pos, operator.pos + operator.size);
                }

                pRoot.left = pLeftExp;
                pRoot.right = pRightExp;
            }
        }
    }

    /**
     * Priorities: '=' 1, || 2, && 3, | and ^ 4, & 6, == and != 7, comparisons 8, + and binary - 9,
     * * / % 10, unary 12, and each bracket depth adds 12. Example: in "(a+b)*c" the '+' scores 21
     * and '*' 10, so '*' is the root.
     */
    private Operator getLowestPriorityOperatorPos(String exp) {

        // 優先順位の低い演算子(つまり計算順序の遅い演算子)のポインタを返す
        int iPriorityCurr, iPriorityTemp;

        // 現在の括弧の状態をしめす変数（０なら括弧の中ではない、1以上の場合は括弧内と判断
        int iBracketDepth = 0;
        int iPosCurr;
        iPosCurr = 0;
        // The start value 65535 is below the operand score 65536, so plain characters are never
        // chosen.
        iPriorityTemp = 65535;

        Operator operator = new Operator();
        operator.pos = -1;

        if (null != exp) {

            while (iPosCurr < exp.length()) {
                // サイズを１で初期化
                int size = 1;
                int ope = 0;
                switch (exp.charAt(iPosCurr)) {
                    // 括弧
                case '(':
                    // Brackets change only the depth and are never chosen as operators.
                    iBracketDepth++;
                    iPosCurr++;
                    continue;
                case ')':
                    iBracketDepth--;
                    iPosCurr++;
                    continue;
                case '|':
                    if (exp.charAt(iPosCurr + 1) == '|') {
                        iPriorityCurr = 2;
                        size++;
                        break;
                    } else {
                        iPriorityCurr = 4;
                        break;
                    }
                case '^':
                    iPriorityCurr = 4;
                    break;
                case '&':
                    if (exp.charAt(iPosCurr + 1) == '&') {
                        iPriorityCurr = 3;
                        size++;
                        break;
                    } else {
                        iPriorityCurr = 6;
                        break;
                    }
                case '=':
                    if (exp.charAt(iPosCurr + 1) == '=') {
                        iPriorityCurr = 7;
                        size++;
                        break;
                    } else {
                        iPriorityCurr = 1;
                        break;
                    }
                case '!':
                    if (exp.charAt(iPosCurr + 1) == '=') {
                        iPriorityCurr = 7;
                        size++;
                        break;
                    } else {
                        iPriorityCurr = 12;
                        ope = 2;
                        break;
                    }
                case '<':
                    if (exp.charAt(iPosCurr + 1) == '=')
                        size++;
                    iPriorityCurr = 8;
                    break;
                case '>':
                    if (exp.charAt(iPosCurr + 1) == '=') {
                        size++;
                    }
                    iPriorityCurr = 8;
                    break;
                case '+':
                    iPriorityCurr = 9;
                    break;
                case '-':
                    // '-' is unary at the start or after another operator or '('. Example: in
                    // "3*-2" the '-' is unary.
                    if (iPosCurr == 0) {
                        iPriorityCurr = 12;
                        ope = 1;
                    } else {
                        char c = exp.charAt(iPosCurr - 1);
                        if (c == '=' || c == '|' || c == '&' || c == '^'
                                || c == '!' || c == '<' || c == '>' || c == '+'
                                || c == '-' || c == '*' || c == '/'
                                || c == '%' || c == '(') {
                            iPriorityCurr = 12;
                            ope = 1;
                        } else
                            iPriorityCurr = 9;
                    }
                    break;
                case '*':
                    iPriorityCurr = 10;
                    break;
                case '/':
                    iPriorityCurr = 10;
                    break;
                case '%':
                    iPriorityCurr = 10;
                    break;
                case '~':
                    iPriorityCurr = 12;
                    ope = 3;
                    break;
                default:
                    iPriorityCurr = 65536;
                    break;
                }

                // 現在の括弧の深さに従って優先順位の値を計算
                iPriorityCurr += iBracketDepth * 12;

                // 現在の優先順位より低い順位が見つかれば位置を更新
                if (iPriorityCurr <= iPriorityTemp) {
                    // Ties go to the rightmost operator, which makes operators of equal priority
                    // group left. Example: "a-b-c" splits at the second '-', with left "a-b".
                    operator.pos = iPosCurr;
                    operator.size = size;
                    operator.operator = ope;
                    iPriorityTemp = iPriorityCurr;
                }

                // Two-character operators advance by two, so the second '=' of "==" is not read as
                // an operator of its own.
                iPosCurr += size;
            }

        }
        return operator;
    }

    // 括弧を取り消す
    private String removeExpressionBracket(String exp) {
        // Outer brackets are removed only when they enclose the whole text. Example: "((a+b))"
        // becomes "a+b", and "(a)+(b)" is returned unchanged.
        if (null != exp) {
            int lenExp = exp.length();
            // 文字列の最初と最後の文字が括弧
            if (exp.charAt(0) == '(' && exp.charAt(lenExp - 1) == ')') {

                // If the depth reaches 0 before the last character, the first '(' closes early and
                // the brackets are not a pair.
                int iBracketDepth = 1;
                // 文字列の最後に達するまで括弧をチェック
                for (int pos = 1; pos < lenExp - 1; pos++) {
                    // 現在が括弧の中かどうかを判断
                    if (exp.charAt(pos) == '(') {
                        iBracketDepth++;
                    }
                    if (exp.charAt(pos) == ')') {
                        iBracketDepth--;
                    }
                    if (iBracketDepth == 0)
                        return exp;
                }

                // 両端の括弧を除いた文字列を取り出し、再帰的に関数呼び出し
                exp = removeExpressionBracket(exp.substring(1,
                        exp.length() - 1));
            }
        }
        return exp;
    }

    // 木を逆順でスタックに積む
    private void traverseTree(Node pRoot) {
        // Pushes root, then right, then left, so popping gives left, right, root.
        if (null != pRoot) {
            pushStackTree(pRoot.expression);
            if (null != pRoot.right)
                // 右方向に再帰的に呼び出し
                traverseTree(pRoot.right);

            if (null != pRoot.left)
                // 左方向に再帰的に呼び出し
                traverseTree(pRoot.left);
        }
    }

    // 文字列を数値に変換
    private int expressionToInt(String str) {
        // A leading '-' negates the value. Example: "-f2" with f2 = 3 gives -3.
        boolean minus = false;
        int value;
        if (str.charAt(0) == '-') {
            str = str.substring(1, str.length());
            minus = true;
        }

        value = getFlag(analysisFlag(str));
        if (minus)
            value = -value;

        return value;
    }

    private void pushStackTree(String str) {
        // No bounds checks here; StackSize limits how many entries fit.
        stackTree[stackTreePointer++] = str;
    }

    private String popStackTree() {
        return stackTree[--stackTreePointer];
    }

    private void pushStackPolish(int value) {
        stackPolish[stackPolishPointer++] = value;
    }

    private int popStackPolish() {
        return stackPolish[--stackPolishPointer];
    }

    /**
     * label is the jump target, caption the shown text, index the full-list position, and enabled
     * whether the option can be picked.
     */
    class Select {
        public String label;
        public String caption;
        public byte index;
        public boolean enabled;
    }

    // 評価式の木
    class Node {
        /**
         * expression holds an operator, a unary marker, or an operand text for a leaf.
         */
        String expression;
        Node left;
        Node right;
    }

    // 演算子の位置・長さ・種類（0:二項 1:負号 2:! 3:~）
    class Operator {
        /**
         * pos is -1 when no operator was found; size is 1 or 2 characters.
         */
        int pos;
        int size;
        int operator;
    }

    // フラグの種類と番号（値の場合は値そのもの）
    class FlagParam {
        /**
         * index is a flag number, or the value itself for FlagTypeValue.
         */
        int type;
        int index;
    }

}
