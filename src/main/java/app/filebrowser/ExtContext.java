/*
 * Extends the application context with device key remapping, a four-block language and config pack
 * kept in record stores, and downloads of that pack or of an entry list that drive
 * WebClient.instance.updateView through numeric states. It also builds the share-post form and
 * hands links off for download. applyUserAgent must run before translateKey changes anything,
 * because initStatics leaves keyMode at -1. loadConfig, parseConfig and readConfigBlock share
 * configData, the byte table of record ids that locates each block in store 24. The post flow runs
 * shareCurrentPage or shareNewPage, then postComment and buildPostForm, and submitPost once the
 * user sends the form.
 */
package app.filebrowser;

import app.cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public class ExtContext extends AppContext{
    /**
     * Form action URL of the post form; postComment shows an alert instead of the form when it is
     * empty.
     */
    public static String wapUrl;
    /**
     * Host part placed between "ext:wo:" and "?type=100" to make the link shown in the post form.
     */
    public static String hostPrefix;
    /**
     * Entries from the last list download (mode 3), each a String[3] holding the first three comma
     * fields of one record.
     */
    public Vector items = new Vector();
    // 0 = off, 1 and 2 = config download, 3 = entry list download
    public byte mode = 0;
    /**
     * Soft key set on the post window; its id is -1, like the other commands built here.
     */
    public Command2 postCommand = new Command2(StringTable.get(400), (short)-1);
    /**
     * Column of keyTable used by translateKey; a negative value makes translateKey return every
     * key unchanged.
     */
    private static int keyMode;
    private static String[][] keyTable;

    /**
     * Resource read by loadConfig when the stored pack cannot be used.
     */
    private static String langResourcePath;
    /**
     * Record ids of the four pack blocks, one byte each, read from store 23; null until first
     * needed, so readConfigBlock loads it lazily.
     */
    private static byte[] configData;
    /**
     * Set by loadConfig to Codec.locale, or, when that is empty, to the string table entry just
     * before the "java" entry.
     */
    public static String baseUrl;

    /**
     * Cached on first use so the resource lookup does not repeat Class.forName.
     */
    private static Class resourceClass;
    public ExtContext(WebClient client) {
        super(client);
    }

    /**
     * Sets keyMode to 0 when the agent contains one of five model tokens or starts with one of
     * four prefixes, and to 3 for three other prefixes. Any other agent leaves keyMode as it was,
     * which is -1 after initStatics. The comparisons are case-sensitive against lowercase
     * literals, so the agent must arrive lowercased to match.
     */
    public static void applyUserAgent(String s){
        if(s.indexOf("e61") < 0 && s.indexOf("e62") < 0 && s.indexOf("e63") < 0 && s.indexOf("e71") < 0 && s.indexOf("e72") < 0 
                && !s.startsWith("nokia9300/") && !s.startsWith("nokia9300i/") && !s.startsWith("nokia9500/") && !s.startsWith("nokiac3-00/")){
            if(s.startsWith("sonyericssonp1") || s.startsWith("sonyericssonm600") || s.startsWith("sonyericssonm608c")){
                keyMode = 3;
            }
        }else{
            keyMode = 0;
        }
    }

    /**
     * Maps a key code to a keypad code by its name. The lowercased name is found in the keyMode
     * layout of keyTable row 0, and the character at the same position in row 1 names the digit,
     * star or pound key. With keyMode 0, a key named "t" sits at position 1 of "rtyfghvbnmuj";
     * position 1 of "1234567890*#" is "2", so the result is KEY_NUM2.
     */
    public final int translateKey(int i){
        if(keyMode < 0){
            return i;
        }
        int res = i;
        try{

	    String keyName = null;
	    // getKeyName throws IllegalArgumentException for codes the device does not know; such keys
	    // skip the table lookup.
	    try {
		keyName = getKeyName(i).toLowerCase();
	    } catch(IllegalArgumentException e) {
	    }

            if(keyName != null){
                // Keys reported as "space" are matched as a blank, which layouts 2 and 3 contain.
                if(keyName.equals("space")){
                    keyName = " ";
                }
                int j;
                // indexOf runs on the whole name: a one-letter name gives its position, and a
                // longer name matches only where it occurs as a substring.
                if((j = keyTable[0][keyMode].indexOf(keyName)) >= 0){
                    String s1 = keyTable[1][keyMode].substring(j, j + 1);
                    if(s1.equals("0")){
                        res = KEY_NUM0;
                    }else
                    if(s1.equals("1")){
                        res = KEY_NUM1;
                    }else
                    if(s1.equals("2")){
                        res = KEY_NUM2;
                    }else
                    if (s1.equals("3"))
                    {
                        res = KEY_NUM3;
                    }else
                    if (s1.equals("4"))
                    {
                        res = KEY_NUM4;
                    }else
                    if (s1.equals("5"))
                    {
                        res = KEY_NUM5;
                    }else
                    if (s1.equals("6"))
                    {
                        res = KEY_NUM6;
                    }else
                    if (s1.equals("7"))
                    {
                        res = KEY_NUM7;
                    }else
                    if (s1.equals("8"))
                    {
                        res = KEY_NUM8;
                    }else
                    if (s1.equals("9"))
                    {
                        res = KEY_NUM9;
                    }else
                    if (s1.equals("*"))
                    {
                        res = KEY_STAR;
                    }else
                    if (s1.equals("#"))
                    {
                        res = KEY_POUND;
                    }
                    // A table hit returns here, so the keyMode 3 fallback below applies only to
                    // keys missing from the layout.
                    return res;
                }
            }
            // In keyMode 3, raw codes 2 and 5 that missed the table become star and pound.
            if (keyMode == 3)
            {
                if (i == 2)
                {
                    res = KEY_STAR;
                }else
                if (i == 5)
                {
                    res = KEY_POUND;
                }
            }
        }catch(Exception exception){
        }
        // Any exception, such as a null keyTable after clearStatics, falls through with whatever
        // res held, which is the unchanged code when no mapping was made.
        return res;
    }

    /**
     * Loads the string table from block 3 of the stored pack. It falls back to the bundled
     * resource when nothing is stored or the stored language is not AppConfig.defaultLanguage. It
     * then copies the language name, locale and locale id out of the table, and returns false when
     * neither source yields a table.
     */
    public static boolean loadConfig()
    {
        boolean flag;
        flag = loadStringTableBlock();
        Codec.setAutoSave(false);
        // a stored table for another language than the default one is replaced by the bundled pack
        if(flag && !(flag = AppContext.currentLanguage.equals(AppConfig.defaultLanguage)) && StringUtil.isEmpty(baseUrl = Codec.locale)){
            String s = null;
            // Scans for the first "java" entry and takes the entry before it; if none is found,
            // baseUrl ends up null.
            for(int i = 0; i < StringTable.strings.length; i++)
            {
                if(!"java".equals(StringTable.get(i)))
                    continue;
                s = StringTable.strings[i - 1];
                break;
            }
    
            baseUrl = s;
        }
        if(!flag)
        {
            // The bundled pack goes through parseConfig, which also writes it to the stores, so a
            // later loadConfig finds it there.
            if(resourceClass == null)
                resourceClass = loadClassByName("app.filebrowser.ExtContext");
            InputStream inputstream = resourceClass.getResourceAsStream(langResourcePath);
            flag = parseConfig(new DataInputStream(inputstream));
            StringUtil.close(inputstream);
        }
        if(flag)
            applyConfigStrings();
        return flag;
    }
 
    /**
     * Reads four blocks, each prefixed by an int length, and replaces the records of store 24 with
     * them in order. It writes the four record ids to store 23 as one byte each, the low eight
     * bits of each id. configData is then reread so readConfigBlock sees the new ids, and the new
     * string table is loaded from block 3. Any exception returns false, possibly after the stores
     * were already changed.
     */
    private static boolean parseConfig(DataInputStream datainputstream)
    {
        boolean flag = false;
        try
        {
            byte abyte0[] = readSizedBytes(datainputstream);
            byte abyte1[] = readSizedBytes(datainputstream);
            byte abyte2[] = readSizedBytes(datainputstream);
            byte abyte3[] = readSizedBytes(datainputstream);
            // a block cut short leaves the stored config as it was
            if(abyte0 == null || abyte1 == null || abyte2 == null || abyte3 == null)
                return false;
            // Clearing first leaves store 24 holding exactly these four records.
            Codec.clearStore(Codec.storeNames[24]);
            int i = Codec.addRecord(Codec.storeNames[24], abyte0);
            int j = Codec.addRecord(Codec.storeNames[24], abyte1);
            int k = Codec.addRecord(Codec.storeNames[24], abyte2);
            int l = Codec.addRecord(Codec.storeNames[24], abyte3);
            ByteArrayOutputStream bytearrayoutputstream;
            (bytearrayoutputstream = new ByteArrayOutputStream()).write(i);
            bytearrayoutputstream.write(j);
            bytearrayoutputstream.write(k);
            bytearrayoutputstream.write(l);
            byte abyte4[] = bytearrayoutputstream.toByteArray();
            Codec.writeStore(Codec.storeNames[23], abyte4);
            // Must be refreshed here; a configData cached from earlier would point at the old
            // record ids.
            configData = Codec.readStore(Codec.storeNames[23]);
            flag = loadStringTableBlock();
        }
        catch(Exception exception) { }
        return flag;
    }

    /**
     * Copies the language name and locale from fixed string table entries into the config and both
     * contexts, so it belongs after a successful table load.
     */
    private static void applyConfigStrings()
    {
        AppConfig.languageName = StringTable.get(513);
        Codec.locale = AppContext.locale = StringTable.get(507);
        AppContext.localeId = readLocaleId();
    }

    /**
     * Block 3 holds the string table; returns false when the block is missing or StringTable.load
     * rejects it.
     */
    private static boolean loadStringTableBlock()
    {
        byte abyte0[];
        if((abyte0 = readConfigBlock((byte)3)) == null)
            return false;
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        return StringTable.load(new DataInputStream(bytearrayinputstream));
    }

    /**
     * Returns the record of store 24 whose id is byte n of configData, loading configData from
     * store 23 on first use; returns null when store 23 holds nothing. n runs from 0 to 3, the
     * order in which parseConfig stored the blocks.
     */
    private static byte[] readConfigBlock(byte byte0)
    {
        if(configData == null)
            configData = Codec.readStore(Codec.storeNames[23]);
        if(configData == null)
        {
            return null;
        } else
        {
            return Codec.readRecord(Codec.storeNames[24], configData[byte0]);
        }
    }

    /**
     * Comma-separated list held in string table entry 512.
     */
    public static String[] getWhitelist()
    {
        return StringUtil.split(StringTable.get(512), ",");
    }

    /**
     * Comma-separated list held in string table entry 511.
     */
    public static String[] getBlacklist()
    {
        return StringUtil.split(StringTable.get(511), ",");
    }

    /**
     * Entry 510 read as a decimal short; an entry that does not parse gives 0.
     */
    private static short readLocaleId()
    {
        short word0 = 0;
        try
        {
            word0 = Short.parseShort(StringTable.get(510));
        }
        catch(Exception exception) { }
        return word0;
    }

    /**
     * Block 2 read as UTF-8 text and split on commas; a missing block makes the String constructor
     * throw, which leaves s null for the split.
     */
    public static String[] getTags()
    {
        byte abyte0[] = readConfigBlock((byte)2);
        String s = null;
        try
        {
            s = new String(abyte0, "utf8");
        }
        catch(Exception exception) { }
        return StringUtil.split(s, ",");
    }

    /**
     * Raw bytes of block 0; null when no pack is stored.
     */
    public static byte[] getBlockZero()
    {
        return readConfigBlock((byte)0);
    }

    /**
     * Raw bytes of block 1; null when no pack is stored.
     */
    public static byte[] getBlockOne()
    {
        return readConfigBlock((byte)1);
    }

    /**
     * Reads an int length, then exactly that many bytes. An IOException, such as a stream that
     * ends early, gives null, which parseConfig treats as a cut-short block.
     */
    private static byte[] readSizedBytes(DataInputStream datainputstream)
    {
        byte abyte0[] = null;
        try
        {
            int i = datainputstream.readInt();
            abyte0 = new byte[i];
            datainputstream.readFully(abyte0);
        }
        catch(IOException ioexception) { abyte0 = null; }
        return abyte0;
    }

    /**
     * Fetches a URL with up to three GET attempts and returns the body, or null. Each attempt
     * checks the update view for cancel, closes the previous connection and opens a new one.
     * Status 200 ends the loop, a 3xx with a Location moves to that URL resolved against the
     * current one, and any other status or IOException just retries. Redirects use up attempts, so
     * a chain of three redirects ends on a non-200 code and returns null.
     */
    private static byte[] fetchUrl(String s){
        HttpConnection httpconnection = null;
        HttpStream httpstream = null;
        ByteArrayOutputStream bytearrayoutputstream = null;
        int retries = 3;
        int httpCode = -1;
        byte abyte0[];
        while(retries-- > 0) {
            if(WebClient.instance.updateView.isCancelled())
                break;
            try{
                // Drops the connection of the previous attempt, so at most one is open at a time.
                StringUtil.close(httpconnection);
                httpconnection = null;
                String as[] = UrlUtils.splitHostPath(s);
                httpconnection = ProgressListener.openConnection("http://", as[0], as[1]);
                httpconnection.setRequestMethod("GET");
                httpconnection.setRequestProperty("Accept-Encoding", "gzip;q=1.0,identity;q=0.8");
                // NetworkHelper adds its headers before the response is requested, and the next
                // call but one reads the response headers for this host.
                NetworkHelper.getInstance().applyHeaders(as[0], as[1], httpconnection);
                httpCode = httpconnection.getResponseCode();
                NetworkHelper.getInstance().readHeaders(as[0], httpconnection);
                if(httpCode == 200){
                    break;
                }
                // follow redirects
                if(httpCode >= 300 && httpCode <= 307) {
                    String s2;
                    if(!StringUtil.isEmpty(s2 = httpconnection.getHeaderField("Location"))) {
                        // A redirect to the same URL is simply retried, spending an attempt.
                        if(s2.equals(s)) {
                            continue;
                        }
                        s = UrlUtils.resolve(s, s2);
                        continue;
                    }
                    // A 3xx without Location cannot be followed, so the loop stops and null is
                    // returned.
                    break;
                }
                // Other statuses, such as 404 or 500, are retried until the attempts run out.
                continue;
            }catch(IOException ioexception) {
                continue;
            }
        }
        // Also covers a cancel before the first attempt, where httpCode is still -1.
        if(httpCode != 200){
            StringUtil.close(httpconnection);
            return null;
        }

        try{
            // The body is copied one byte at a time so a cancel is seen between bytes. The finally
            // block closes the stream, buffer and connection on every path, including that early
            // return.
            httpstream = ProgressListener.openStream(httpconnection, new int[1]);
            bytearrayoutputstream = new ByteArrayOutputStream();
            int i;
            while((i = httpstream.read()) >= 0) {
                bytearrayoutputstream.write(i);
                if(WebClient.instance.updateView.isCancelled())
                    return null;
            }
            abyte0 = bytearrayoutputstream.toByteArray();
            return abyte0;
        }catch(Exception exception7)
        {
        }
        finally
        {
            StringUtil.close(httpstream);
            StringUtil.close(bytearrayoutputstream);
            StringUtil.close(httpconnection);
        }
        return null;
    }

    /**
     * Runs the download for the current mode and moves updateView to a new state; returns false
     * only when mode is 0. An empty URL sets state 4 at once. A failed fetch sets state 4 in mode
     * 2 or when the update is optional, and state 7 otherwise. Mode 3 parses an entry list and
     * sets state 1, while modes 1 and 2 install a config pack and set state 4; a parse failure in
     * either path sets state 7.
     */
    public final boolean downloadUpdate(String s)
    {
        if (mode == 0){
            return false;
        }

        if(StringUtil.isEmpty(s)){
            WebClient.instance.updateView.setState((byte)4);
            return true;
        }

        byte[] abyte0;
        if((abyte0 = fetchUrl(s)) == null){
            if(mode == 2 || WebClient.instance.updateView.isOptional()){
                WebClient.instance.updateView.setState((byte)4);
            }else{
                WebClient.instance.updateView.setState((byte)7);
            }
        }else if(mode == 3) {
            try
            {
                // Records are separated by ";" and fields by ",". "a,b,c;d,e,f" gives two entries,
                // empty records are skipped, and a record with fewer than three fields throws,
                // which leads to state 7.
                String as[] = StringUtil.split(StringUtil.bytesToString(abyte0), ";");
                // Replaced before parsing, so after a failure items holds only the entries read
                // before it.
                items = new Vector();
                for(int i = 0; i < as.length; i++) {
                    if(StringUtil.isNotEmpty(as[i]))
                    {
                        String as1[] = StringUtil.split(as[i], ",");
                        items.addElement(new String[] {
                             as1[0], as1[1], as1[2]
                        });
                    }
                }

                WebClient.instance.updateView.setEntries(items);
                WebClient.instance.updateView.setState((byte)1);
            }
            catch(Exception exception6)
            {
                WebClient.instance.updateView.setState((byte)7);
            }
        } else if((mode == 1 || mode == 2)) {
            // State 3 is set before the downloaded pack is parsed.
            WebClient.instance.updateView.setState((byte)3);

            DataInputStream datainputstream = null;
            ByteArrayInputStream bis = null;
            try {
                bis = new ByteArrayInputStream(abyte0);
                datainputstream = new DataInputStream(bis);
                if(parseConfig(datainputstream)){
                    applyConfigStrings();
                }else{
                    throw new IOException();
                }
                // The string table is now the new one, so the title and the ok, cancel and menu
                // commands of the context are rebuilt from it.
                AppContext appcontext = AppContext.getInstance();
                appcontext.title = StringTable.get(196);
                appcontext.okCommand = new Command2(StringTable.get(395), (short)-1);
                appcontext.cancelCommand = new Command2(StringTable.get(396), (short)-1);
                appcontext.menuCommand = new Command2(StringTable.get(402), (short)-1);
                WebClient.instance.updateView.setState((byte)4);
                return true;
            }catch(Exception exception6)
            {
                WebClient.instance.updateView.setState((byte)7);
            }
            finally {
                StringUtil.close(bis);
                StringUtil.close(datainputstream);
            }
        }

        return true;
    }

    /**
     * Starts a ProgressListener task of type 8 with no arguments and flag 0x100000, but only while
     * mode is not 0.
     */
    public final void startWorker(){
        if(isActive()){
            ProgressListener worker = new ProgressListener(null);
            worker.taskType = 8;
            worker.requestFlags |= 0x100000;
            worker.start();
        }
    }

    public final boolean isActive(){
        if(mode != 0){
            return true;
        }
        return false;
    }

    public final boolean isListMode(){
        if(mode == 3){
            return true;
        }
        return false;
    }

    public final boolean isSingleMode(){
        if(mode == 1){
            return true;
        }
        return false;
    }

    /**
     * Name field of the entry selected in updateView; selectedIndex must lie within items.
     */
    public final String getCurrentEntryName()
    {
        return ((String[])items.elementAt(WebClient.instance.updateView.selectedIndex))[0];
    }

    /**
     * Handles only requests of type 2. An http or https first argument goes to the controller,
     * which asks for a folder; anything else shows string 591.
     */
    public static void handleSelection(Request request, Controller controller)
    {
        if(request.type != 2)
            return;
        if(controller.canHandle(request))
            controller.handle(request);
        else
            controller.view.showMessage(StringTable.get(591));
    }

    /**
     * Finds a value for the current locale id in a byte record. Starting at offset 12, it skips
     * two fields, each a two-byte unsigned length followed by that many bytes, then reads a
     * string. The text between "locale-" and the next "%" is a "|" list of "id,value" pairs, and
     * the value whose id equals AppContext.localeId in decimal is returned. With
     * "locale-7,ab|12,cd%" and localeId 12 the result is "cd"; no match, a missing "%" or any
     * exception gives null.
     */
    public static final String extractLocaleValue(byte[] abyte0)
    {
        int i = 12;
        // skip two length-prefixed fields
        for(int j = 0; j < 2; j++)
            i += StringUtil.readUnsignedShort(abyte0, i) + 2;

        try
        {
            String s = StringUtil.readString(abyte0, i);
            String locales = null;
            if(StringUtil.isNotEmpty(s))
            {
                int k = s.indexOf("locale-");
                if(StringUtil.isNotEmpty(s) && k >= 0 && k < s.length())
                {
                    int l = s.indexOf("%", k);
                    locales = s.substring(k + "locale-".length(), l);
                }
                if(StringUtil.isNotEmpty(locales) && StringUtil.isNotEmpty(s = String.valueOf(AppContext.localeId)))
                {
                    String as[] = StringUtil.split(locales, "|");
                    for(int i1 = 0; as != null && i1 < as.length; i1++)
                        if((k = as[i1].indexOf(',')) >= 0 && StringUtil.isNotEmpty(as[i1]) && as[i1].substring(0, k).equals(s))
                            return as[i1].substring(k + 1);

                }
            }
        }
        catch(Exception exception) { }
        return null;
    }

    /**
     * Builds the share form document. A header block shows the first account profile's image and
     * the text s7. It is followed by a form that posts in UTF-8 to s5 with hidden title s and url
     * s1, a link to s6, a content box preset to s2 or else s3, and an image file field. Two text
     * lines s8 and s9 come next, then hidden fields type 100 and wap 1 or 0 from flag. s4 is the
     * document title.
     */
    private static MarkupWriter buildPostForm(String s, String s1, String s2, String s3, boolean flag, String s4, String s5, String s6, String s7, String s8, String s9)
    {
        MarkupWriter markupwriter;
        (markupwriter = MarkupWriter.create(2, 3)).setType(2);
        markupwriter.beginHead();
        markupwriter.setTitle(s4);
        markupwriter.setAction("ext:lp:lp_share");
        markupwriter.setMargin(StringUtil.pair(0, 8));
        markupwriter.openBody();
        markupwriter.setStyle(3, 14151423);
        markupwriter.setStyle(13, MarkupWriter.border(0));
        markupwriter.setStyle(11, MarkupWriter.box(0, 1));
        markupwriter.setStyle(18, 12969722);
        markupwriter.setStyle(9, MarkupWriter.box(0, 2));
        markupwriter.setStyle(10, MarkupWriter.box(2, 2));
        markupwriter.openBlock();
        byte abyte0[] = null;
        byte abyte1[] = null;
        try
        {
            Object aobj[];
            // Profile entry 0 supplies the image bytes at [2] and a string at [1] that is turned
            // into bytes. Any failure, such as having no profiles, leaves both null, and the image
            // is added without them.
            if((aobj = (Object[])WebClient.session.getAccount().profiles.elementAt(0)) != null)
            {
                abyte0 = (byte[])aobj[2];
                abyte1 = StringUtil.loadBytes((String)aobj[1]);
            }
        }
        catch(Exception exception) { }
        markupwriter.addImage(abyte1, null, abyte0);
        markupwriter.setStyle(2, 3618615);
        markupwriter.appendText(StringUtil.toChars(s7));
        markupwriter.closeElement();
        markupwriter.lineBreak();

        markupwriter.setStyle(3, 16251644);
        markupwriter.setStyle(13, MarkupWriter.border(1));
        markupwriter.setStyle(11, MarkupWriter.box(1, 1));
        markupwriter.setStyle(18, 14937329);
        markupwriter.setStyle(16, 14937329);
        markupwriter.setStyle(10, MarkupWriter.box(5, 5));
        markupwriter.openBlock();
        int j;
        // j is the form handle passed to every field added below.
        j = markupwriter.beginForm(s5, 1, 1, "UTF-8", null);
        markupwriter.addHidden(j, "title", null, s);
        markupwriter.addHidden(j, "url", null, s1);
        markupwriter.lineBreak();
        markupwriter.setStyle(2, 255);
        markupwriter.setStyle(8, 103);
        markupwriter.openBlock();
        markupwriter.addLink(s6, null);
        markupwriter.appendText(StringUtil.toChars(StringTable.get(482)));
        markupwriter.endLink();
        markupwriter.lineBreak();
        markupwriter.closeElement();

        // The 420 here is the same length postComment cuts the prefilled text to.
        markupwriter.addInput(j, "content", null, StringUtil.isNotEmpty(s2) ? s2 : s3, null, markupwriter.contentWidth, 4, 420, -1, 2, 1, false);
        markupwriter.addFileField(j, "file", null, null, StringUtil.loadBytes(StringTable.get(481)), "jpg,png,gif", 1048576, markupwriter.contentWidth, 0, 8);

        markupwriter.lineBreak();
        markupwriter.closeElement();
        markupwriter.openBlock();
        markupwriter.setStyle(2, 3618615);
        markupwriter.appendText(StringUtil.toChars(s8));
        markupwriter.lineBreak();
        markupwriter.appendText(StringUtil.toChars(s9));
        markupwriter.lineBreak();
        markupwriter.closeElement();
        markupwriter.openBlock();
        // Fixed hidden fields sent with every post.
        markupwriter.addHidden(j, "type", null, "100");
        markupwriter.addHidden(j, "wap", null, flag ? "1" : "0");
        markupwriter.closeElement();
        markupwriter.finish();
        return markupwriter;
    }

    /**
     * Requires the account to have profiles and s4, the form action, to be set; otherwise it shows
     * string 156. Unless i is 15, a new post, the text is prefilled from the page. An external URL
     * s1 makes s2 the title s with a space and the URL appended, cut to 420 chars, while an
     * internal or empty URL clears the title, URL and text. The form then opens in a new window of
     * type 13 with postCommand and the back command.
     */
    private void postComment(String s, String s1, String s2, int i, String s3, String s4, String s5, String s6, String s7, 
            String s8)
    {
        if(WebClient.session.getAccount().profiles == null || StringUtil.isEmpty(s4))
        {
            AppContext.getInstance().showAlert(StringTable.get(156));
            return;
        }
        AppContext appcontext;
        BrowserWindow browserwindow = (appcontext = AppContext.getInstance()).getCurrentWindow();
        String s9 = null;
        if(browserwindow == null)
            return;
        MarkupWriter markupwriter = browserwindow.getFocusedItem();
        boolean flag = false;
        if(i != 15)
        {
            int j = 0;
            if(StringUtil.isNotEmpty(s1))
            {
                j = !UrlUtils.isInternal(s1) ? 1 : 0;
                // The wap flag is set for wap URLs, or for a shared page (i is 8) that is a
                // mobile, WML or XHTML page.
                flag = UrlUtils.isWap(s1) || i == 8 && (markupwriter.isMobilePage() || markupwriter.isWmlPage() || markupwriter.isXhtmlPage());
            }
            if(j != 0)
            {
                s2 = StringUtil.append(s, " " + s1);
            } else
            {
                s2 = null;
                s9 = null;
                s = null;
                s1 = null;
            }
            // Example: a 500-char result keeps its first 420 chars.
            if(StringUtil.isNotEmpty(s2) && s2.length() > 420)
                s2 = s2.substring(0, 420);
        }
        // s9 is still null here, so the form never gets fallback text.
        markupwriter = buildPostForm(s, s1, s2, s9, flag, s3, s4, s5, s6, s7, s8);
        BrowserWindow browserwindow1;
        (browserwindow1 = new BrowserWindow(appcontext, (byte)13)).setKeys(postCommand, appcontext.backCommand);
        browserwindow1.setDocument(markupwriter);
        appcontext.pushWindow(browserwindow1);
        appcontext.refresh();
    }

    /**
     * Shares the focused page: its title and URL are passed with type 8, wapUrl as the form
     * action, and an ext:wo link built from hostPrefix. Nothing happens while the window is
     * loading or when there is no focused page.
     */
    public static void shareCurrentPage(String s, String s1, String s2, String s3)
    {
        BrowserWindow browserwindow;
        MarkupWriter markupwriter = (browserwindow = AppContext.getInstance().getCurrentWindow()).getFocusedItem();
        if(browserwindow.isLoading() || markupwriter == null)
            return;
        String s4 = markupwriter.getTitle();
        String s5 = markupwriter.url;
        String s6 = StringUtil.concat("ext:wo:", hostPrefix, "?type=100");
        WebClient.extApp.postComment(s4, s5, null, 8, s, wapUrl, s6, s1, s2, s3);
    }

    /**
     * Starts a post from nothing: type 15 keeps the default message from Settings as the text and
     * passes no title or URL.
     */
    public static void shareNewPage(String s, String s1, String s2, String s3)
    {
        if(AppContext.getInstance().getCurrentWindow().isLoading())
            return;
        String s4 = Settings.getInstance().getDefaultMessage();
        String s5 = StringUtil.concat("ext:wo:", hostPrefix, "?type=100");
        WebClient.extApp.postComment(null, null, s4, 15, s, wapUrl, s5, s1, s2, s3);
    }

    /**
     * Reads the content and file fields of the focused form and shows string 485 when both are
     * empty. The bytes at formData[1][0] are submitted through the page window; if they cannot be
     * read, the post window just closes. After submitting, the post window closes, the page's
     * submitCount grows by one, and goBack(2) is called.
     */
    public static void submitPost()
    {
        AppContext appcontext;
        BrowserWindow browserwindow;
        MarkupWriter markupwriter;
        String as[][];
        String s = FormFields.getValue((as = (markupwriter = (browserwindow = (appcontext = AppContext.getInstance()).getCurrentWindow()).getFocusedItem()).form.getValues())[0], as[1], "content");
        String s1 = FormFields.getValue(as[0], as[1], "file");
        if(StringUtil.isEmpty(s) && StringUtil.isEmpty(s1))
        {
            AppContext.getInstance().showAlert(StringTable.get(485));
            return;
        }
        byte abyte0[];
        try
        {
            abyte0 = (byte[])((Vector)markupwriter.formData.elementAt(1)).elementAt(0);
        }
        catch(Exception exception)
        {
            browserwindow.close();
            return;
        }
        markupwriter.form.submit(abyte0, appcontext, appcontext.getPageWindow());
        browserwindow.close();
        appcontext.getPageWindow().getFocusedItem().submitCount++;
        appcontext.goBack(2);
    }

    /**
     * Sends the selected link to the ext:add_dl/ handler together with the page URL, the cookies
     * for that URL and a file name; nothing happens when no link is selected.
     */
    public static void addDownload()
    {
        MarkupWriter markupwriter;
        String s;
        if(StringUtil.isEmpty(s = (markupwriter = AppContext.getInstance().getCurrentWindow().getFocusedItem()).getSelectedLink()))
            return;
        String fileName = null;
        int i;
        // file name: last path segment without the query
        if(s != null && (i = (fileName = s.substring(s.lastIndexOf('/') + 1)).indexOf('?')) != -1)
            fileName = fileName.substring(0, i);
        AppContext appcontext = AppContext.getInstance();
        // Six fields; the last two are left null.
        String as[] = new String[6];
        as[0] = s;
        as[1] = markupwriter.url;
        as[2] = NetworkHelper.getCookies(markupwriter.url);
        as[3] = fileName;
        as[4] = null;
        as[5] = null;
        appcontext.openUrl(buildExtUrl("ext:add_dl/", as));
    }

    /**
     * Stores in flags the value StringUtil.setFlag gives for 512, and returns it.
     */
    public final int addFlag(){
        return flags = StringUtil.setFlag(flags, 512);
    }


    /**
     * True for ASCII letters and digits, Latin letters from U+00C0 to U+02AF, U+0300 to U+0303 and
     * U+0323, basic Cyrillic with U+0401 and U+0451, and the further ranges U+1D00 to U+1EFF,
     * U+2C60 to U+2C7F, U+A720 to U+A7FF and U+FB00 to U+FB06. The 'A' to 'z' range also admits
     * the six signs between 'Z' and 'a', such as '_'.
     */
    public static boolean isAllowedChar(char c){
        if( (c < 'A' || c > 'z') && (c < '\300' || 
            c > '\u02AF') && (c < '\u0300' || c > '\u0303') && c != 803 && (
            c < '\u0410' || c > '\u044F') && c != 1025 && c != 1105 && (c < '\u1D00' || 
            c > '\u1EFF') && (c < '\u2C60' || c > '\u2C7F') && (c < '\uA720' || 
            c > '\uA7FF') && (c < '\uFB00' || c > '\uFB06') && (c < '0' || c > '9'))
        {
            return false;
        }else{
            return true;
        }
    }

    /**
     * Picks StringUtil.sizeLimit from an eight-entry table by Codec.memoryLevel: a level from 0 to
     * 7 is its own index, and a larger level uses index 1. Level 5 uses the sixth entry; level 10
     * gives 10 % 8 = 2, which differs from 10, so index 1 is used.
     */
    public static final void initSizeLimits(){
        int[] blockSize;
        int procCount;
        if((procCount = Codec.memoryLevel % (blockSize = new int[]{
                0x27ff, 0xc7ff, 0x18fff, 0x4afff, 0x95fff, 0xfffff, 
                0x1fffff, 0x4fffff
            }).length) == Codec.memoryLevel)
        {
            procCount = Codec.memoryLevel;
        }else
        {
            procCount = 1;
        }
        StringUtil.sizeLimit = blockSize[procCount];
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so callers need no
     * handler.
     */
    private static Class loadClassByName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
    /**
     * Sets the starting state. keyMode -1 leaves keys untranslated until applyUserAgent picks a
     * layout, and a null configData makes the next block read load the record ids again. Each
     * layout string in row 0 has the same length as its row 1 counterpart, which translateKey
     * relies on when it takes the character at the same position.
     */
    public static void initStatics(){
    keyMode = -1;
    keyTable = (new String[][] {
              { "rtyfghvbnmuj", "qwertyuiopjh", "ertyuidfghjkcvbnm ", "ertyuidfghjkcxvbnm \uFFFD\uFFFC", "ertdfgxcv+zb" }, // key names per layout
              { "1234567890*#", "1234567890*#" , "112233445566778890", "1122334455667788990*#",          "1234567890*#" } // digit key for each name
        });
    langResourcePath = "/uclang.pk";
    configData = null;
    baseUrl = null;
    }
    /**
     * Drops all static state. keyMode becomes 0 rather than -1 and keyTable becomes null, so
     * translateKey ends in its catch and returns codes unchanged until initStatics runs again.
     */
    public static void clearStatics(){
        wapUrl = null;
        hostPrefix = null;
        keyMode = 0;
        keyTable = null;
        langResourcePath = null;
        configData = null;
        baseUrl = null;
        resourceClass = null;
    }
    static{
        // Registers the class with Static under 14, then sets the starting statics when the class
        // loads.
        Static.regClass(14);
        initStatics();
    }
}
