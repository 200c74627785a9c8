/*
 * Implements a cache monitoring tool that works both as an interactive console and as an HTML
 * generator for a servlet. main loads an optional configuration file, initializes Cache and hands
 * control to execute, which reads lines that commandProcess dispatches to the listing, set, get,
 * dump, invalidate and destroy handlers. genParameters turns the text after a command into a
 * Hashtable of int[] cache ids and String[] named values. A handler aimed at the cache whose
 * address equals localCacheAddr_ answers in-process; otherwise it sends a CACHEWATCH Task through
 * Net, waits up to timeout_ milliseconds and deserializes byte[] replies. When isServlet is true
 * the same handlers return HTML whose links call back to servletName.
 */
package oracle.ias.cache;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.ias.cache.group.Address;
import oracle.ias.cache.group.Channel;
import oracle.ias.cache.group.FailureDetector;
import oracle.ias.cache.group.GroupCommunication;
import oracle.ias.cache.group.GroupException;

/**
 *
 * Cache Monitoring utility.
 *
 */
public class CacheWatchUtil {

  /**
   * Printed by execute before every read, so it appears once per command.
   */
  private static final String PROMPT = "cache> ";
  /**
   * Starting value of timeout_; "set timeout=n" can later replace it for one instance only.
   */
  private final int NET_TIMEOUT = 60000;  //msec
  /**
   * Font wrapper used for every HTML body cell; each use is closed with a matching </font>.
   */
  private final String SERVLETFONT = "<font face=\"Verdana\" size=-3>";
  /**
   * White-text variant used in header rows that have the dark 666666 background.
   */
  private final String SERVLETTITLEFONT =
      "<font face=\"Verdana\" size=-3 color=\"ffffff\">";
  /**
   * Plain-text column header for listObjects. The row order is region, name, group, type,
   * refcount, accesses, expire, valid, ownerInfo, and the LOCK column shows ownerInfo.
   */
  private final String OBJLISTTITLE =
      " REGION   OBJNAME   GROUP   TYPE   REFCNT   ACCCNT   " +
      "EXPIRE   VALID   LOCK\n" +
      "-------- --------- ------- ------ -------- -------- " +
      "-------- ------- ------\n";
  /**
   * genParameters returns this same instance for every null or empty string, so callers must only
   * read it and never add to it.
   */
  private final Hashtable emptyParameters = new Hashtable();
  
  /**
   * CacheId parameter, used as a cacheId parameter in a Hashtable for
   * servlet parameters.
   */
  public static final String CACHEID_    = "cacheid";
  
  /**
   * Region Name parameter, used as a with cache name parameter in a
   * Hashtable for servlet parameters.
   */
  public static final String REGION_     = "region";
  
  /**
   * Object Name parameter, used as a with region name parameter in a
   * Hashtable for servlet parameters.
   */
  public static final String OBJECT_     = "object";
  
  /**
   * defined as sortby parameter, use in Hashtable for servlet parameters.
   */
  public static final String SORT_       = "sort";
  
  /**
   * defined as operation to show configuration parameter, use in
   * Hashtable for servlet parameters.
   */
  public static final String CONFIG_     = "config";

  /**
   *  defined as operation to list cache objects parameter, use in
   *  Hashtable for servlet parameters.
   */
  public static final String LISTOBJ_    = "listobj";

  /**
   * Action parameter,
   * can be in (listobj,severity,config,dump,invalidate,destroy)
   */
  public static final String ACTION_PARAM_ = "Action";

  /**
   * defined as dump operation name, it corresponds to ACTION_PARAM_ parameter.
   */
  public static final String DUMP_       = "dump";

  /**
   * defined as invalidate operation, it corresponds to ACTION_PARAM_ parameter.
   */
  public static final String INVALIDATE_ = "invalidate";

  /**
   * defined as destroy operation, it corresponds to ACTION_PARAM_ parameter.
   */
  public static final String DESTROY_    = "destroy";

  /**
   * defined as log severity operation, it corresponds to ACTION_PARAM_ parameter.
   */
  public static final String LOGSEVERITY_ = "severity";

  /**
   * defined as sort proc by region name
   */
  public static final int SORTBY_REGION_ = 0;

  /**
   * defined as sort by object's name
   */
  public static final int SORTBY_NAME_ = 1;

  /**
   * defined as sort by object's group name
   */
  public static final int SORTBY_GROUP_ = 2;

  /**
   * defined as sort by object's type
   */
  public static final int SORTBY_TYPE_ = 3;

  /**
   * defined as sort by object's valid status
   */
  public static final int SORTBY_VALID_ = 4;

  /**
   * defined as sort by object's reference count
   */
  public static final int SORTBY_REFCOUNT_ = 5;

  /**
   * defined as sort by object's access count
   */
  public static final int SORTBY_ACCESSES_ = 6;

  /**
   * defined as sort by object's expiration time
   */
  public static final int SORTBY_EXPIRED_ = 7;

  /**
   * defined as sort by object's lock
   */
  public static final int SORTBY_LOCK_ = 8;

  /**
   * Source of commands for execute. Both constructors set it to System.in.
   */
  private InputStream in_ = null;
  /**
   * Receives command results and prompts. deSerializeBuf and netset also print stack traces here.
   */
  private PrintStream out_ = null;
  /**
   * Receives read errors, unknown-command messages and most stack traces.
   */
  private PrintStream err_out_ = null;
  /**
   * Compared with each target address to decide whether a request is answered in-process or sent
   * over the network.
   */
  private Address localCacheAddr_ = null;
  /**
   * Maximum wait in milliseconds for each network response. It is per instance and can be changed
   * with "set timeout=n".
   */
  private int timeout_ = NET_TIMEOUT;

  /**
   *
   * Default constructor.
   */
  public CacheWatchUtil() {

    // main creates the watcher only after Cache.init, so getLocalAddress sees the configured
    // distribute mode.
    in_ = System.in;
    out_ = System.out;
    err_out_ = System.err;
    localCacheAddr_ = getLocalAddress();
  }

  /**
   *
   * Constructor define output writer.
   *
   * @param out the output stream
   * @param err_out the error output stream
   */
  public CacheWatchUtil(final PrintStream out,
                        final PrintStream err_out) {

    // Only the output streams are caller-chosen; commands are still read from System.in.
    in_ = System.in;
    out_ = out;
    err_out_ = err_out;
    localCacheAddr_ = getLocalAddress();
  }

  /**
   * Program usage.
   *
   */
  public static void programUsage() {

    // Static, so it always prints to System.out and ignores any streams given to a constructor.
    System.out.println("Java Object Cache CacheWatch Utility V1.00.01\n" +
                       "---------------------------------\n" +
                       "Usage: java oracle.ias.cache.CacheWatchUtil" +
                       " [-config=configFileName] [-help]\n where \n" +
                       "  -config=configFileName: define cache configuration file\n" +
                       "  -help: Display this helpl");
  }

  /**
   * The user interactive entry.
   *
   * @param args the user input parameter
   */
  public static void main (String args[]) {

    try {

      // Stays null when no -config= argument is given, and default CacheAttributes are used.
      String cfgFile = null;

      // check parameter
      for (int i = 0; i < args.length; i++) {
        // Every argument is scanned, so the last -config= wins.
        if (args[i].startsWith("-config=")) {
          cfgFile = args[i].substring("-config=".length());
        }
        // Checked inside the same loop, so -help anywhere stops the program before the cache is
        // initialized. For example, "-config=a.xml -help" only prints usage.
        if (args[i].startsWith("-help")) {
          programUsage();
          return;
        }
      }

      CacheAttributes newCAttr = new CacheAttributes();

      // load from configuration file if exist
      if (cfgFile != null) {

        // The file is treated as XML only when "xml" is its final three characters and not at
        // index 0. "cache.xml" gives 6 == 9-3, so it goes to Configurator; "xml.properties" gives
        // index 0, so it goes to readConfig.
        int idx = cfgFile.lastIndexOf("xml");
        if (idx > 0 && idx == (cfgFile.length()-"xml".length())) {
          Configurator configurator = new Configurator(cfgFile, false);
          newCAttr = configurator.getCacheAttributes();
        } else {
          newCAttr.readConfig(cfgFile, false);
        }
      }

      // set as minimum valid time
      newCAttr.maxIdleTime = 60 * 60; // 1 hour

      // config cache
      Cache.init(newCAttr);
      // start CLI execution
      (new CacheWatchUtil()).execute(args);
      // Reached once execute returns on quit, exit, end of input or a read error.
      Cache.close();
    } catch (Exception e) {
      // Failures from config loading, Cache.init, the command loop or close are only printed. No
      // usage text is shown.
      e.printStackTrace(System.err);
    }
  }

  /**
   * Execute CLI.
   *
   * @param args the user input parameter
   */
  public void execute(String[] args) {

    // take the user's input from system.in
    BufferedReader userInput = new BufferedReader(new InputStreamReader(in_));

    String lineInput = null;

    // Ends only on a read failure, end of stream, or commandProcess returning true.
    for (;;) {

      out_.print(PROMPT); // display the command prompt

      try {
        // Blocks until a full line arrives; it returns null at end of input, which ends the loop
        // below.
        lineInput = userInput.readLine();
      } catch (IOException e) {
        // A read error ends the session and does not retry.
        err_out_.println("read input error!");
        e.printStackTrace(err_out_);
        return;
      }

      // if lineInput is null then return
      if (lineInput == null)
        return;

      // execute the input command
      if (commandProcess(lineInput))
        return;
    }
  }

  /**
   * Display CacheWatch command user guide
   *
   */
  public void commandUsage() {

    out_.println("Usage:\n list caches : print reachable Cache(s) " +
                 "info including CacheId(s)\n lc : shortcut for \"list caches\"" +
                 "\n list objects [CacheId] [region=<region>] [sort=<0..7>]: " +
                 "print objects list\n lo [CacheId] [region=<region>] [sort=<0..7>]: " +
                 "shortcut for \"list objects\"\n   0: By region name\n   1: " +
                 "By object name\n   2: By group name\n   3: By object type" +
                 "\n   4: By valid status\n   5: By reference count\n   6: " +
                 "By access count\n   7: By expiration\n set severity=n [CacheId] : " +
                 "set logger severity to n\n set timeout=n : set Group Communication " +
                 "timeout value to n\n get config [CacheId] : get configuration info\n " +
                 "dump [CacheId] : cause Cache(s) dump its contents to the logger\n " +
                 "invalidate: cause Cache to invalidate all objects in the cache\n " +
                 "destroy: cause Cache to destroy all objects in the cache\n " +
                 "help or ? : Display this help" + "\n quit or exit: quit");
  }

  /**
   * Process CacheWatch user's command
   *
   * @param cmd user's input command
   * @return boolean true to quit, false to continue
   */
  public boolean commandProcess(String cmd) {

    // Trimming lets " lc " match the exact-word commands below. The prefix commands then see no
    // leading blanks.
    cmd = cmd.trim();

    // A blank line just shows the prompt again.
    if (cmd.equals("")) return false;

    // quit command
    if (cmd.equals("quit") || cmd.equals("exit")) return true;

    // Usage command
    if (cmd.equals("help") || cmd.equals("?")) {
      commandUsage();
      return false;
    }

    // list caches command
    if (cmd.equals("list caches") || cmd.equals("lc")) {
      // listCaches prints the table whose UID column gives the numbers accepted as CacheId by
      // other commands.
      out_.println(listCaches());
      return false;
    }

    // list objects command
    if (cmd.startsWith("list objects") || cmd.startsWith("lo")) {

      // Number of characters dropped before parsing. For example, "lo 2 sort=1" leaves " 2
      // sort=1", which becomes cacheid [2] and sort ["1"].
      int prefixLength = 0;

      // 12 is the length of "list objects". Any other command reaching here starts with "lo" and
      // loses two characters.
      if (cmd.startsWith("list objects"))
        prefixLength = 12;
      else
        prefixLength = 2;

      Hashtable params = genParameters(cmd.substring(prefixLength));
      out_.println(listObjects(params));
      return false;
    }

    // set command
    if (cmd.startsWith("set ")) {
      // "set " is four characters. For example, "set severity=3 1" becomes severity ["3"] and
      // cacheid [1].
      Hashtable params = genParameters(cmd.substring(4));
      out_.println(netset(params, false, null));
      return false;
    }

    // get command
    if (cmd.startsWith("get ")) {
      // "get config" yields the bare key config with value "", which is all netget checks for.
      Hashtable params = genParameters(cmd.substring(4));
      out_.println(netget(params, false, null));
      return false;
    }

    // dump command
    if (cmd.startsWith("dump")) {
      // "dump" is four characters, so "dump 1 2" yields cacheid [1, 2], and a bare "dump" yields
      // the shared empty table, which targets every member.
      Hashtable params = genParameters(cmd.substring(4));
      out_.println(netdump(params, false, null));
      return false;
    }

    // groupdump command
    if (cmd.startsWith("groupdump")) {
      Hashtable params = genParameters(cmd.substring(4));
      out_.println(groupdump(params, false, null));
      return false;
    }

    // invalidate command
    if (cmd.startsWith("invalidate")) {
      // No parameters are parsed; any text after the word is ignored.
      out_.println(invalidate(false));
      return false;
    }

    // destroy command
    if (cmd.startsWith("destroy")) {
      out_.println(destroy(false));
      return false;
    }

    // Unrecognized input is reported, but the result is still false, so the session continues.
    err_out_.println("unknown command: " + cmd);

    return false;
  }

  /**
   * Generate named parameters into the Hashtable object from the
   * parameter string, string should be as:
   * "name1=value1 [name2=value2] ..."
   *
   * @param parameter the named parameter strings
   * @return Hashtable object the parameters in the hash table
   *
   */
  private Hashtable genParameters(String parameter) {

    // Covers a bare command such as "dump". A string of only spaces instead yields a new empty
    // table, because the tokenizer finds no tokens.
    if (parameter == null || parameter.equals("")) {
      return emptyParameters;
    }

    Hashtable parameters = new Hashtable();

    // Splits on spaces only; runs of spaces produce no empty tokens.
    StringTokenizer nameVals = new StringTokenizer(parameter, " ");

    while (nameVals.hasMoreTokens()) {

      String nameVal = nameVals.nextToken();
      // Uses the first '=', so "a=b=c" gives name "a" and value "b=c".
      int sp = nameVal.indexOf('=');

      // A bare token that parses as an int becomes a cache id; any other bare word becomes a flag.
      if (sp == -1) {
        // not in name=value format
        try {
          // try to parse it as a cacheId parameter
          int val = Integer.parseInt(nameVal);
          int ids[] = null;

          // The id array grows by one copy per id and keeps input order and repeats. "1 3" gives
          // [1, 3] and "1 1" gives [1, 1]; only netdump and groupdump skip the repeats.
          if (parameters.containsKey(CACHEID_)) {
            int oldval[] = (int[])parameters.get(CACHEID_);
            ids = new int[oldval.length + 1];
            System.arraycopy(oldval, 0, ids, 0, oldval.length);
            ids[oldval.length] = val;
          } else {
            ids = new int[1];
            ids[0] = val;
          }

          parameters.put(CACHEID_, ids);

        } catch (NumberFormatException nfe) {
          // record it as a parameter, which has no value
          if (!parameters.containsKey(nameVal)) {
            // A flag is stored once with an empty-string value; callers test it only with
            // containsKey.
            parameters.put(nameVal, "");
          }
        }
      } else {

        // parameter as name=value format
        String name = nameVal.substring(0, sp);
        // The value may be empty: "region=" stores "".
        String val = nameVal.substring(sp + 1);
        String vals[] = null;

        // Repeated names accumulate in order. "region=a region=b" gives ["a", "b"], and the
        // handlers read only element 0.
        if (parameters.containsKey(name)) {
          String oldval[] = (String[])parameters.get(name);
          vals = new String[oldval.length + 1];
          System.arraycopy(oldval, 0, vals, 0, oldval.length);
          vals[oldval.length] = val;

        } else {
          vals = new String[1];
          vals[0] = val;
        }

        parameters.put(name, vals);
      }
    }

    return parameters;
  }

  /**
   * List caches.
   *
   * @return String the cache items list
   */
  public String listCaches() {
    // Plain-text listing for the console: no HTML and no servlet links.
    return listCaches(false, null, false);
  }

  /**
   * List caches.
   *
   * @param isServlet is HTML format flag
   * @param servletName output servlet name
   * @param forConfig configuration cache flag
   * @return String the cache items list
   *
   */
  public String listCaches(boolean isServlet,
                           String servletName,
                           boolean forConfig) {

    String cacheListInfo = null;

    try {

      if (!isServlet) {

        // Console header: the group coordinator, then columns for the row number, member position
        // and address.
        cacheListInfo = ("Current coordinator: " +
                         FailureDetector.getCoordinator() +
                         "\n\n");

        cacheListInfo = (cacheListInfo +
                         "#\tUID\tCacheAddress" +
                         "\n-\t---\t---------------------\n");
      } else {

        // HTML table header; the closing tag is added in the finally block.
        cacheListInfo =
            ("<table BORDER=3 CELLPADDING=3 WIDTH=\"100%\">" +
             "<tr bgcolor=\"666666\">" + "<td>" +
             SERVLETTITLEFONT + "CacheId</font>" + "</td>" +
             "<td>" + SERVLETTITLEFONT + "CacheAddress" +
             "</font></td></tr>\n");

      }

      // Member rows exist only in distributed mode; otherwise only the header is returned.
      if (CacheInternal.cAttr.distribute) {

        // Current group view. The first column is the 1-based row index i+1, while the UID column
        // is getPosition, the value users pass as CacheId.
        Vector clist = Net.chan.getView().getMembers();
        for (int i = 0; i < clist.size(); i++) {
          Address member = (Address)clist.elementAt(i);

          if (!isServlet) {

            // Marks the row equal to localCacheAddr_, and appends the member's user-defined id
            // only when it is non-null.
            cacheListInfo +=
                ((i+1) + "\t" + member.getPosition() + "\t" + member.getString()
                 + (localCacheAddr_.equals(member) ? "\t<-- this cache watcher" : "")
                 + (member.getUserDefinedId() != null ? ("\t"+member.getUserDefinedId()) : "")
                 + "\n");
          } else {

            String cmd = "";

            // forConfig chooses whether the link opens the configuration page or the object list.
            // The "#cacheid<position>" anchor jumps to the section that listObjects or
            // formataddrList names the same way.
            if (forConfig) {
              cmd = CONFIG_;
            } else {
              cmd = LISTOBJ_;
            }

            cacheListInfo += ("<tr><td>" + SERVLETFONT +"<a href=\"" +
                              servletName + "?" + ACTION_PARAM_ + "=" + cmd +
                              "#" + CACHEID_ + member.getPosition() + "\">" +
                              member.getPosition() + "</a></font></td><td>" +
                              SERVLETFONT + member.getString() + "</font></td></tr>\n");
          }
        }

      }

    } catch (Exception e) {
      // Errors are only printed; whatever text was built so far is returned.
      e.printStackTrace(err_out_);
    } finally {
      if (isServlet) {
        // Runs even after an exception, so the HTML table is always closed.
        cacheListInfo += "</table>\n";
      }
    }

    return cacheListInfo;
  }

  /**
   * List objects.
   *
   * @param params parameters in Hashtable format
   */
  public String listObjects(Hashtable params) {
    // Plain-text variant with no servlet links.
    return listObjects(params, false, null);
  }

  /**
   * List objects.
   *
   * @param params parameters in Hashtable format
   * @param isServlet is HTML format flag
   * @param servletName output servlet name
   */
  public String listObjects(Hashtable params,
                            boolean isServlet,
                            String servletName) {

    String text = "";
    String region = null;
    String name = null;
    // -1 means replies keep the order in which they were received.
    int sortby = -1;
    Address addr = null;

    // Only the first cache id is used. In distributed mode an id matching no member gives a null
    // address, which makes netListObjects broadcast to every cache.
    if (params.containsKey(CACHEID_)) {
      int cacheIds[] = (int[])params.get(CACHEID_);
      addr = getCacheAddress(cacheIds[0]);
    }

    if (params.containsKey(REGION_)) {
      String regions[] = (String[])params.get(REGION_);
      region = regions[0];
    }

    if (params.containsKey(OBJECT_)) {
      String objects[] = (String[])params.get(OBJECT_);
      name = objects[0];
    }

    // A non-numeric sort value falls back to -1, so the list is not sorted.
    if (params.containsKey(SORT_)) {
      String[] sortby_str = (String[])params.get(SORT_);
      try {
        sortby = Integer.parseInt(sortby_str[0]);
      } catch (NumberFormatException e) {
        sortby = -1;
        // ignore it
      }
    }

    Vector replies = null;

    // The target is this watcher's own cache, so its listing is taken directly and no network
    // request is made.
    if (addr != null &&
        addr.equals(this.localCacheAddr_)) {

      // it is self
      replies = new Vector();
      replies.addElement(CacheInternal.dumpToString(region));

    } else {

      replies = netListObjects(region, sortby, addr);
    }

    // Null means no reply vector was obtained at all.
    if (replies == null)
      return "Cache service is unavailable.";

    for (int i = 0; i < replies.size(); i++) {

      Object reply = replies.elementAt(i);

      // Non-String replies are skipped, including byte[] entries that deSerializeBuf could not
      // convert.
      if (reply instanceof String) {

        // Element 0 is the header line "id@address"; the remaining elements are CacheObjectInfo
        // rows.
        Vector list = objsInfoStringToList((String)reply);
        String info = (String)list.firstElement();
        list.removeElementAt(0);

        // Splits at the first '@'. For example, "2@addr" gives cache id "2" and address "addr".
        int cacheIdx = info.indexOf("@");
        String cacheId = info.substring(0, cacheIdx);
        String cacheAddr = info.substring(cacheIdx+1);

        // Sorts the rows of this one reply in place; replies are not merged.
        if (sortby != -1) {
          sort(list, new CacheInfoComp(sortby));
        }

        StringBuffer dtext = new StringBuffer();

        // Without distribution the header from the reply is replaced by the local address and id
        // "0".
        if (!CacheInternal.cAttr.distribute) {
          cacheAddr = localCacheAddr_.toString();
          cacheId = "0";
        }

        // In text mode these stay empty or plain "\n", so the shared row-building code emits only
        // tabs and line ends.
        String newline = "";
        String fmt_s = "";
        String fmt_e = "";
        String fmt_newline = "";
        String fmt_head = "";
        String table_begin = "";
        String table_line = "\n";

        if (!isServlet) {

          fmt_head = OBJLISTTITLE;

          dtext.append("Cache " + cacheId + " at " + cacheAddr
                       + "\n\n" + fmt_head);

        } else {

          fmt_s = SERVLETFONT;
          fmt_e = "</font>";
          table_begin = ("<br><table " + " BORDER=3 CELLPADDING=3 " +
                         "WIDTH=\"100%\">");
          // Each column title links back with its own sort value.
          fmt_head = getObjListHeader(servletName, cacheId);
          fmt_newline = "<tr><td>";

          // The anchor name matches the "#cacheid<id>" fragments in links from listCaches and the
          // column headers.
          dtext.append("<a name=\"cacheid" + cacheId + "\"></a>" +
                       "<b>" + fmt_s + "Cache " + cacheId + " at " +
                       cacheAddr + fmt_e + "</b>" + " ");

          dtext.append("<font face=\"Verdana\" size=-3>" + "<a href=\""
                       + servletName + "?" + ACTION_PARAM_ + "=" + LISTOBJ_
                       + "#" + CACHEID_ + cacheId + "\">Show all regions</a>" +
                       " | " + "</font>\n");

          dtext.append("<font face=\"Verdana\" size=-3>" + "<a href=\""
                       + servletName + "?" + ACTION_PARAM_ + "=" + CONFIG_
                       + "#" + CACHEID_ + cacheId + "\">Cache Configuration" +
                       "</a> | " + "</font>\n");

          dtext.append(table_begin);
          dtext.append(fmt_head);
        }

        for (int j = 0; j < list.size(); j++) {

          CacheObjectInfo coi = (CacheObjectInfo)list.elementAt(j);

          // An object filter must match coi.name exactly; rows with other names are dropped.
          if (name != null && !name.equals(coi.name)) {
            continue;
          }

          if (!isServlet) {

            // Bracketed region, name and group help show empty or spaced values. The fields follow
            // OBJLISTTITLE, with ownerInfo under LOCK.
            dtext.append((newline+ "" + fmt_s + "[" + coi.region + "]" +
                          fmt_e + "\t" + fmt_s + "[" + coi.name +"]" +
                          fmt_e + "\t" + fmt_s +     "[" + coi.group + "]" +
                          fmt_e + "\t" + fmt_s + coi.type + fmt_e + "\t" +
                          fmt_s + coi.refcount + fmt_e + "\t" +
                          fmt_s + coi.accesses + fmt_e + "\t" +
                          fmt_s + coi.expire + fmt_e + "\t" +
                          fmt_s + coi.valid + fmt_e + "\t" +
                          fmt_s + coi.ownerInfo+ fmt_e + table_line));

          } else {

            // The region link reloads the list filtered to that region; the name link below adds
            // the object filter as well.
            dtext.append(fmt_newline + fmt_s +
                         "<a href=\"" + servletName +
                         "?" + REGION_ + "=" + coi.region +
                         "&" + ACTION_PARAM_ + "=" + LISTOBJ_ +
                         "#" + CACHEID_ + cacheId +
                         "\">" + coi.region + "</a>" +
                         fmt_e + "</td>");

            dtext.append("<td>" + fmt_s +
                         "<a href=\"" + servletName +
                         "?" + REGION_ + "=" + coi.region +
                         "&" + OBJECT_ + "=" + coi.name +
                         "&" + ACTION_PARAM_ + "=" + LISTOBJ_ +
                         "#" + CACHEID_ + cacheId +
                         "\">" + coi.name + "</a>" + fmt_e + "</td>");

            dtext.append("<td>" + fmt_s + coi.group + fmt_e + "</td>");
            dtext.append("<td>" + fmt_s + coi.type + fmt_e + "</td>");
            dtext.append("<td>" + fmt_s + coi.refcount + fmt_e + "</td>");
            dtext.append("<td>" + fmt_s + coi.accesses + fmt_e + "</td>");
            dtext.append("<td>" + fmt_s + coi.expire + fmt_e + "</td>");
            dtext.append("<td>" + fmt_s + coi.valid + fmt_e + "</td>");
            dtext.append("<td>" + fmt_s + coi.ownerInfo + fmt_e +
                         "</td></tr>" + table_line);
          }
        }

        if (isServlet) {
          dtext.append("</table>" + SERVLETFONT + "<a href=\"#top" +
                       "\">Go to top</a></font><P>\n");
        }

        // Each cache's block is preceded by a newline and appended in reply order.
        text +=  "\n" + dtext.toString();
      }
    }

    return text;
  }

  /**
   * get Cache Object info list for html format
   */
  private String getObjListHeader(String servletName, String cacheId) {

    // Adds one sortable column per SORTBY_ constant. EXPIRE (7) comes before VALID (4) to match
    // the row cell order, not the constant values.
    String header = "";

    try {

      header = "<tr bgcolor=\"666666\">";
      header += makeColumnHeader("REGION", SORTBY_REGION_,
                                 cacheId, servletName);

      header += makeColumnHeader("OBJECTNAME", SORTBY_NAME_,
                                 cacheId, servletName);

      header += makeColumnHeader("GROUP", SORTBY_GROUP_,
                                 cacheId, servletName);

      header += makeColumnHeader("TYPE", SORTBY_TYPE_,
                                 cacheId, servletName);

      header += makeColumnHeader("REFCNT", SORTBY_REFCOUNT_,
                                 cacheId, servletName);

      header += makeColumnHeader("ACCESSCNT", SORTBY_ACCESSES_,
                                 cacheId, servletName);

      header += makeColumnHeader("EXPIRE", SORTBY_EXPIRED_,
                                 cacheId, servletName);

      header += makeColumnHeader("VALID", SORTBY_VALID_,
                                 cacheId, servletName);

      header += makeColumnHeader("LOCK", SORTBY_LOCK_,
                                 cacheId, servletName);

      header += "</tr>";

    } catch (Exception e) {
      // Errors are printed, and the header built so far is returned.
      e.printStackTrace(err_out_);
    }

    return header;
  }

  /**
   * Make column head
   *
   * @param columnName column name
   * @param columnOrder column Order
   * @param cacheId cache Id
   * @param servletName servlet name
   * @return String
   */
  private String makeColumnHeader(String columnName,
                                  int columnOrder,
                                  String cacheId,
                                  String servletName) {

    // The link sends sort=columnOrder with Action=listobj, which listObjects parses back into
    // sortby.
    return ("<td>" +
            "<font face=\"Verdana\" size=-3 color=\"ffffff\">" +
            "<a href=\"" + servletName + "?" + SORT_ + "=" + columnOrder +
            "&" + ACTION_PARAM_ + "=" + LISTOBJ_ + "#" + CACHEID_ + cacheId +
            "\"" + " class=\"t\" >" + columnName + "</a>" +
            "</font>" + "</td>");
  }

  /**
   * Internally send list objects net request
   *
   * @param region region
   * @param sortby sort Cache Object Info by
   * @param addr the cache address
   * @return Vector the replies
   */
  private Vector netListObjects(String region,int sortby, Address addr) {

    Vector replies = null;

    try {

      // Collects the response; it is released in the finally block on every path.
      CacheHandle cHandle = new CacheHandle();

      // The region filter and sort order travel in the request, so remote caches receive them too.
      Message mesg = new Message("listobj", region,
                                 null, sortby, true);

      Task task = new Task(Task.CACHEWATCH, mesg);

      try {

        // A known address gets a single send; a null address broadcasts to the group.
        if (addr != null) {
          Net.send(addr, task, cHandle);
        } else {
          Net.broadcast(task, cHandle, Channel.NORMAL);
        }

        // Waits at most timeout_ milliseconds; the null check below covers the case where no
        // result was stored.
        cHandle.resp.waitFor(timeout_);
        replies = (Vector)cHandle.resp.retObj;
        if (replies != null)
          replies = deSerializeBuf(replies);

        // For a broadcast, the local cache's own listing is appended, so it appears even when no
        // remote reply arrives.
        if (addr == null) {

          if (replies != null) {
            replies.addElement(CacheInternal.dumpToString(region));
          } else {
            replies = new Vector();
            replies.addElement(CacheInternal.dumpToString(region));
          }
        }

      } catch (Exception e) {
        // The pending response is cancelled; replies keeps whatever was assigned before the
        // failure, possibly null.
        e.printStackTrace(err_out_);
        cHandle.cancelResponse();
      } finally {
        try {
          // Release runs whether the exchange succeeded or failed.
          cHandle.release();
        } catch (CacheException ce) {
          ce.printStackTrace(err_out_);
        }
      }
    } catch (Exception e) {
      e.printStackTrace(err_out_);
    }

    // listObjects treats null as the cache service being unavailable.
    return replies;
  }

  /**
   * Desrialize vector.
   *
   * @param replies the vector to de-serialize
   * @return Vector the new de-vector
   *
   */
  public Vector deSerializeBuf(Vector replies) {

    // Works in place and returns the same Vector. Each byte[] element is replaced by its
    // deserialized object at the same index, and other elements are left untouched.
    for (int i = 0; i < replies.size(); i++) {
      try {

        Object obj = replies.elementAt(i);

        if (obj instanceof byte[]) {
          ByteArrayInputStream b = new ByteArrayInputStream((byte[])obj);
          ObjectInputStream in = new ObjectInputStream(b);
          obj = in.readObject();
          // Removing and then inserting at i keeps the element's position, so reply order is
          // preserved.
          replies.removeElementAt(i);
          replies.insertElementAt(obj, i);
        }
      } catch (Exception e) {
        // A failed element stays a byte[], and the trace goes to out_ rather than err_out_.
        e.printStackTrace(out_);
      }
    }

    return replies;
  }

  /**
   * convert Cache Objects List into a list
   *
   * @param listInfo the cache objects's list
   * @return Vector the new objects' list
   *
   */
  private Vector objsInfoStringToList(String listInfo) {

    // Expects a header line, then one line per object with nine '|'-separated fields: region,
    // name, group, type, expire, valid, ownerInfo, refcount, accesses.
    Vector infoList = new Vector();
    StringTokenizer lines = new StringTokenizer(listInfo, "\n");
    // listInfo must contain at least one non-empty line; otherwise nextToken throws to the caller.
    String key = lines.nextToken();

    for (;;) {

      if (!lines.hasMoreTokens())
        break;

      String item = lines.nextToken();
      CacheObjectInfo info;

      StringTokenizer fields = new StringTokenizer(item, "|");

      try {
        info = new CacheObjectInfo();

        info.region =   fields.nextToken();
        info.name = fields.nextToken();
        info.group = fields.nextToken();
        info.type = fields.nextToken();
        info.expire = fields.nextToken();
        // Boolean.valueOf gives true only for "true" in any letter case; any other text reads as
        // false.
        info.valid = Boolean.valueOf(fields.nextToken());
        info.ownerInfo = fields.nextToken();
        info.refcount = Integer.parseInt(fields.nextToken());
        info.accesses = Integer.parseInt(fields.nextToken());
        infoList.addElement(info);

      } catch (NoSuchElementException nse) {
        break;
      } catch (NumberFormatException nfe) {
        // A non-numeric count skips only that line; parsing continues with the next one.
        out_.println("pass obj info error: " + item);
      }
    }

    // Puts the header back at index 0, where listObjects reads and removes it.
    infoList.insertElementAt(key, 0);
    return infoList;
  }

  /**
   * Format Address List to string format
   *
   * @param addrList the address list
   * @param isServlet is HTML
   * @param servletName servlet name
   * @return String the string formated list
   *
   */
  private String formataddrList(String addrList,
                                boolean isServlet,
                                String servletName) {

    // Expects an "id@address" header followed by one configuration line of eleven '|'-separated
    // fields.
    String out = "";
    String cacheId = "";

    try {

      StringTokenizer lines = new StringTokenizer(addrList, "\n");
      String key = lines.nextToken();

      StringTokenizer addr = new StringTokenizer(key, "@");

      if (!isServlet) {
        out += "Cache " + addr.nextToken();
        out += " at " + addr.nextToken() + "\n";
      } else {

        // Kept for the section anchor and for the hidden cacheid field of the severity form below.
        cacheId = addr.nextToken();

        out += "<a name=\"cacheid" + cacheId + "\"></a>" +
            SERVLETFONT + "<b>" + "Cache " + cacheId;
        out += " at " + addr.nextToken() + "</b></font> ";

        out += SERVLETFONT + "<a href=\"" + servletName +
            "?" + ACTION_PARAM_ + "=" + LISTOBJ_ + "#" + CACHEID_ + cacheId +
            "\">Object Information</a></font><br>\n";

        out += "<table  BORDER=3 CELLPADDING=3 WIDTH=\"100%\">\n";
      }

      // Each further line is printed as labelled values in fixed order; a line with fewer fields
      // throws and is caught below.
      while (lines.hasMoreTokens()) {

        key = lines.nextToken();
        StringTokenizer fields = new StringTokenizer(key, "|");

        if (!isServlet) {

          out += ("distribute = " + fields.nextToken() + "\n");
          out += ("version = " + fields.nextToken() + "\n");
          out += ("max objects = " + fields.nextToken() + "\n");
          out += ("max cache size = " + fields.nextToken() + "\n");
          out += ("diskSize = " + fields.nextToken() + "\n");
          out += ("diskPath = " + fields.nextToken() + "\n");
          out += ("clean interval = " + fields.nextToken() + "\n");
          out += ("LogFileName = " + fields.nextToken() + "\n");
          out += ("Logger = " + fields.nextToken() + "\n");
          out += ("Log severity = " + fields.nextToken() + "\n");
          out += ("cache address list = " + fields.nextToken() + "\n\n");
        } else {

          out += ("<tr><td>" + SERVLETFONT + "distribute" +
                  "</font></td><td>");
          out += ("<td>" + SERVLETFONT + fields.nextToken() + "</font></td></tr>\n");

          out += ("<tr><td>" + SERVLETFONT + "version" +
                  "</font></td><td>");
          out += ("<td>" + SERVLETFONT + fields.nextToken() + "</font></td></tr>\n");

          out += ("<tr><td>" + SERVLETFONT + "max objects" +
                  "</font></td><td>");
          out += ("<td>" + SERVLETFONT + fields.nextToken() + "</font></td></tr>\n");

          out += ("<tr><td>" + SERVLETFONT + "max cache size" +
                  "</font></td><td>");
          out += ("<td>" + SERVLETFONT + fields.nextToken() + "</font></td></tr>\n");

          out += ("<tr><td>" + SERVLETFONT + "diskSize" +
                  "</font></td><td>");
          out += ("<td>" + SERVLETFONT + fields.nextToken() + "</font></td></tr>\n");

          out += ("<tr><td>" + SERVLETFONT + "diskPath" +
                  "</font></td><td>");
          out += ("<td>" + SERVLETFONT + fields.nextToken() + "</font></td></tr>\n");

          out += ("<tr><td>" + SERVLETFONT + "clean interval" +
                  "</font></td><td>");
          out += ("<td>" + SERVLETFONT + fields.nextToken() + "</font></td></tr>\n");

          out += ("<tr><td>" + SERVLETFONT + "LogFileName" +
                  "</font></td><td>");
          out += ("<td>" + SERVLETFONT + fields.nextToken() + "</font></td></tr>\n");

          out += ("<tr><td>" + SERVLETFONT + "Logger" +
                  "</font></td><td>");
          out += ("<td>" + SERVLETFONT + fields.nextToken() + "</font></td></tr>\n");

          // The value cell that follows is a form prefilled with the current severity. Its hidden
          // fields carry Action=severity and the cache id taken from the header.
          out += ("<tr><td>" + SERVLETFONT + "Log severity" +
                  "</font></td><td>");

          // editable severity field posted back to the servlet
          out += ("<td>" + SERVLETFONT +
                  "<form name=\"cache_config_form\" method=\"post\" action=\"" +
                  servletName + "\">" +
                  "<font face=\"Verdana\" size=-3>" + "<input type=\"text\" " +
                  "name=\"" + LOGSEVERITY_ + "\" " +
                  "value=\"" + fields.nextToken() + "\">" +
                  "<input type=\"hidden\" name=\"" + ACTION_PARAM_ +
                  "\" value=\"" + LOGSEVERITY_ + "\">" +
                  "<input type=\"hidden\" name=\"" + CACHEID_ + "\" value=\"" +
                  cacheId + "\">" +
                  "<input type=\"reset\">" +
                  "<input type=\"submit\" value=\"Update\">" +
                  "</font>" +
                  "</form></td></tr>\n");

          out += ("<tr><td>" + SERVLETFONT + "cache address list"
                  + "</font></td><td>");
          out += ("<td>" + SERVLETFONT + fields.nextToken() + "</font></td></tr>\n");
        }
      }

    } catch (Exception e) {
      // Parsing stops at the first error, and the text built so far is returned.
      err_out_.println("parse addr list error");
      e.printStackTrace(err_out_);
    } finally {
      // Closes the table in every case when producing HTML; text mode adds nothing here.
      if (isServlet) {
        out += ("</table>" + SERVLETFONT + "<a href=\"#top" +
                "\">Go to top</a></font><P>\n");
      }
    }

    return out;
  }

  /**
   * Get Cache address.
   *
   * @param cacheId the input cache ID
   * @return Address returned cache address object
   *
   */
  private Address getCacheAddress(int cacheId) {

    // Maps a user-facing cache id, the member position shown by listCaches, to an Address.
    try {

      Address addr = null;

      if (CacheInternal.cAttr.distribute) {

        Vector clist = Net.chan.getView().getMembers();

        // Linear search of the current view. If no member has that position, null is returned.
        for (int i = 0; i < clist.size(); i++) {

          Address member = (Address)clist.elementAt(i);
          if (cacheId == member.getPosition()) {
            return member;
          }
        }

      } else {

        try {
          // Built the same way as in getLocalAddress, so non-distributed requests compare equal to
          // the local address. The given cacheId is not used.
          addr = (new Address(InetAddress.getLocalHost(), 12345));
        } catch (Exception e) {
        }
      }

      return addr;

    } catch (GroupException e) {
      // A failure to read the view is printed, and null is returned.
      e.printStackTrace(err_out_);
    }

    return null;
  }

  /**
   * Process CacheWatch netset command.
   *
   * @param params input parameters
   * @param isServlet is HTML page
   * @param servletName output servlet name
   * @return String output text
   *
   */
  public String netset(Hashtable params, boolean isServlet,
                       String servletName) {
     // Severity is checked before timeout, so a command carrying both only changes the severity.
     int severity = -1;
     Vector replies = null;
     Address repAddr = null;
     String text = "";

     if (params.containsKey(LOGSEVERITY_)) {

     String sev[] = (String[])params.get(LOGSEVERITY_);
       try {
         // Non-numeric input returns an error before anything is sent or changed.
         severity = Integer.parseInt(sev[0]);
       } catch (NumberFormatException nfe) {
         return "unknown severity level";
       }

       if (params.containsKey(CACHEID_)) {
         int cacheIds[] = (int[])params.get(CACHEID_);
         repAddr = getCacheAddress(cacheIds[0]);
       }

       // make net request
       if (repAddr != null && repAddr.equals(localCacheAddr_)) {

         // The reply text is built before Cache.setLogSeverity runs, so "old" shows the previous
         // severity.
         replies = new Vector();
         if (!isServlet) {
           replies.addElement(new String("Cache " +
                                         CacheInternal.cacheId +
                                         " at " +
                                         CacheInternal.cacheAddress +
                                         ", set logger severity" +
                                         ", old=" + CacheInternal.logger.getSeverity() +
                                         ", new=" + severity));
         } else {
           replies.addElement(new String( SERVLETFONT + "Cache " +
                                         CacheInternal.cacheId +
                                         " at " +
                                         CacheInternal.cacheAddress +
                                         ", set logger severity" +
                                         ", old=" + CacheInternal.logger.getSeverity() +
                                         ", new=" + severity + "</font><br>\n"));

         }
         Cache.setLogSeverity(severity);
       } else {

         // Unlike netListObjects and netget, the broadcast path here adds no entry for the local
         // cache.
         CacheHandle cHandle = new CacheHandle();


         // The new severity travels as the message's int argument.
         Message  mesg = new Message(LOGSEVERITY_, null,
                                     null, severity, true);
         Task task = new Task(Task.CACHEWATCH, mesg);

         try {

           if (repAddr != null) {
             Net.send(repAddr, task, cHandle);
           } else {
             Net.broadcast(task, cHandle, Channel.NORMAL);
           }
           cHandle.resp.waitFor(timeout_);
           replies = (Vector)cHandle.resp.retObj;

           if (replies != null)
             replies = deSerializeBuf(replies);

         } catch (Exception e) {
           // Errors here are printed to out_, not err_out_.
           e.printStackTrace(out_);
           cHandle.cancelResponse();
         } finally {
           try {
             cHandle.release();
           } catch (CacheException ce) {
             ce.printStackTrace(out_);
           }
         }
       }

       // Only String replies are shown; no replies give an empty result.
       if (replies != null) {

         for (int i = 0; i < replies.size(); i++) {
           Object obj = replies.elementAt(i);
           if (obj instanceof String) {
             if (!isServlet) {
               text +=  ((String)obj + "\n");
             } else {
               text += (SERVLETFONT + (String)obj + "</font><br>\n");
             }
           }
         }
       }

       return text;
    }

    if (params.containsKey("timeout")) {

    String t[] = (String[])params.get("timeout");

      try {
        // Stored without a range check. For example, "set timeout=5000" makes each later wait up
        // to five seconds.
        timeout_ = Integer.parseInt(t[0]);
        return ("Set network timeout to " + timeout_ + " msec.");
      } catch (NumberFormatException nfe) {
        return "unknown network timeout value";
      }
    }

    // Returned when neither severity nor timeout was given.
    return "unknown set command";
  }

  /**
   * Process CacheWatch netget command.
   *
   * @param params input parameters
   * @param isServlet is HTML page
   * @param servletName output servlet name
   * @return String output text
   *
   */
  public String netget(Hashtable params, boolean isServlet,
                       String servletName) {

    Vector replies = null;
    Address repAddr = null;
    String text = "";

    // config is the only recognized get key.
    if (params.containsKey(CONFIG_)) {

      if (params.containsKey(CACHEID_)) {
        int cacheIds[] = (int[])params.get(CACHEID_);
        repAddr = getCacheAddress(cacheIds[0]);
      }

      // make net request
      if (repAddr != null && repAddr.equals(localCacheAddr_)) {

        // The local configuration is read directly, without a network round trip.
        replies = new Vector();
        replies.addElement(CacheInternal.getConfig());

      } else {

        CacheHandle cHandle = new CacheHandle();

        // The request carries no arguments; each cache replies with its own configuration string.
        Message mesg = new Message("getconfig", null,
                                   null, 0, true);

        Task task = new Task(Task.CACHEWATCH, mesg);

        try {

          if (repAddr != null) {
            Net.send(repAddr, task, cHandle);
          } else {
            Net.broadcast(task, cHandle, Channel.NORMAL);
          }

          cHandle.resp.waitFor(timeout_);
          replies = (Vector)cHandle.resp.retObj;
          if (replies != null)
            replies = deSerializeBuf(replies);

          // For a broadcast, the local configuration is appended so this cache is always included.
          if (repAddr == null) {

            if (replies != null) {
              replies.addElement(CacheInternal.getConfig());
            } else {
              replies = new Vector();
              replies.addElement(CacheInternal.getConfig());
            }
          }

        } catch (Exception e) {
          e.printStackTrace(out_);
          cHandle.cancelResponse();
        } finally {
          try {
            cHandle.release();
          } catch (CacheException ce) {
            ce.printStackTrace(out_);
          }
        }
      }

      // Null here means no reply vector was obtained, either through an exception or no stored
      // result.
      if (replies == null) {
        if (!isServlet) {
          text = "cache unavailable";
        } else {
          text =  SERVLETFONT +
              "Cache service is unavailable.</font><P>";
        }
      } else {

        for (int i = 0; i < replies.size(); i++) {
          Object obj = replies.elementAt(i);
          if (obj instanceof String) {
            // Each cache's configuration is formatted separately, and the results are concatenated
            // in reply order.
            text += formataddrList((String)obj, isServlet, servletName);
          }
        }
      }

      return text;
    }

    // Same message text as netset uses for an unrecognized key.
    return "unknown set command";
  }

  /**
   * Display by parsing Membership to text and formed HTML page.
   *
   * @param params the input parameters
   * @param isServlet is HTML format
   * @param servletName servlet name
   * @return String the string formated membership
   */
  public String groupdump(Hashtable params,
                          boolean isServlet,
                          String servletName) {
    String out = "";
    Vector addrList = null;
    Address addr = null;

    // Explicit ids are deduplicated, and ids that resolve to no address are dropped.
    if (params.containsKey(CACHEID_)) {

      addrList = new Vector();

      int cacheIds[] = (int[])params.get(CACHEID_);

      for (int i = 0; i < cacheIds.length; i++) {

        int k;
        boolean found = false;

        // Compares against earlier ids only, so [2, 5, 2] processes 2 and 5 once each.
        for (k = 0; k < i; k++) {

          if (cacheIds[k] == cacheIds[i]) {
            found = true;
            break;
          }
        }

        if (found)
          continue;

        addr = getCacheAddress(cacheIds[i]);

        if (addr != null) {
          addrList.addElement(addr);
        }
      }

    } else {
      try {
        // No ids means every member of the current group view.
        addrList = Net.chan.getView().getMembers();
      } catch (GroupException e) {
        if (!isServlet) {
          out += "error: unable get current cache list\n";
        } else {
          out += "Unable to get current cache list.<br>\n";
        }
        e.printStackTrace(err_out_);
        return out;
      }
    }

    // One handle is reused for every remote send and released once after the loop.
    CacheHandle cHandle = new CacheHandle();

    for (int i = 0; i < addrList.size(); i++) {
      addr = (Address)addrList.elementAt(i);

      // The local cache is dumped in-process instead of through a network request.
      if (localCacheAddr_.equals(addr)) {

        GroupCommunication.dump();

        out += "Cache " + addr.getPosition() +
            " at " + addr.getString() + " group dump completed.";
        if (!isServlet) {
          out += "\n";
        } else {
          out += "<br>\n";
        }

      } else {

        Message mesg = new Message("groupdump", null,
                                   null, 0, true);
        Task task = new Task(Task.CACHEWATCH, mesg);

        try {

          // Sends are sequential, each waiting up to timeout_. Three unresponsive remotes at 60000
          // ms can block for 180000 ms.
          Net.send(addr, task, cHandle);
          cHandle.resp.waitFor(timeout_);
          Vector replies = (Vector)cHandle.resp.retObj;

          if (replies != null) {

            replies = deSerializeBuf(replies);
            // Only the first reply element is reported.
            Object obj = replies.elementAt(0);

            if (obj instanceof String) {
              out += (String)obj + (isServlet ? "<br>\n" : "\n");
            }
          }

        } catch (Exception e) {
          e.printStackTrace(err_out_);
          // A failed member is skipped after cancelling its response, and the loop goes on to the
          // next address.
          cHandle.cancelResponse();
        }
      }
    }

    try {
      cHandle.release();
    } catch (CacheException ce) {
      ce.printStackTrace(err_out_);
    }

    // The dump content itself goes to each cache's log; the returned text only confirms the
    // requests.
    if (!isServlet) {
      out += ("\nPlease check output in the log file.\n");
    } else {
      out += ("<br>Please check output in the log file.<br>" +
              "<center>" + "<a href=\"javascript:window.close()\">Close" +
              " this window</a>" + "</center><br>\n");
    }

    return out;
  }

 /**
   * dump Caches.
   *
   * @param params input parameters
   * @param isServlet is HTML page
   * @param servletName output servlet name
   * @return String output text
   */
  public String netdump(Hashtable params,
                        boolean isServlet,
                        String servletName) {

    String text = "";
    Vector addrList = null;
    Address addr = null;

    // Ids are resolved the same way as in groupdump: repeats are skipped and unknown ids are
    // dropped.
    if (params.containsKey(CACHEID_)) {

      addrList = new Vector();

      int cacheIds[] = (int[])params.get(CACHEID_);

      for (int i = 0; i < cacheIds.length; i++) {

        int k;
        boolean found = false;

        for (k = 0; k < i; k++) {
          if (cacheIds[k] == cacheIds[i]) {
            found = true;
            break;
          }
        }

        if (found)
          continue;

        addr = getCacheAddress(cacheIds[i]);

        if (addr != null) {
          addrList.addElement(addr);
        }
      }

    } else {
      try {
        // Without ids, every member of the current view is dumped.
        addrList = Net.chan.getView().getMembers();
      } catch (GroupException e) {
        if (!isServlet) {
          text += "error: unable get current cache list\n";
        } else {
          text += "Unable to get current cache list.<br>\n";
        }
        e.printStackTrace(err_out_);
        return text;
      }
    }

    // Shared by all sends in the loop and released once at the end.
    CacheHandle cHandle = new CacheHandle();

    for (int i = 0; i < addrList.size(); i++) {
      addr = (Address)addrList.elementAt(i);

      if (localCacheAddr_.equals(addr)) {

        // The local cache writes its dump directly, without a network message.
        CacheInternal.dump();

        text += "Cache " + addr.getPosition() +
            " at " + addr.getString() + " dump completed.";
        if (!isServlet) {
          text += "\n";
        } else {
          text += "<br>\n";
        }

      } else {

        Message mesg = new Message("netdump", null,
                                   null, 0, true);
        Task task = new Task(Task.CACHEWATCH, mesg);

        try {

          // Each remote is handled in turn with its own wait of up to timeout_.
          Net.send(addr, task, cHandle);
          cHandle.resp.waitFor(timeout_);
          Vector replies = (Vector)cHandle.resp.retObj;

          if (replies != null) {

            replies = deSerializeBuf(replies);
            Object obj = replies.elementAt(0);

            if (obj instanceof String) {
              text += (String)obj + (isServlet ? "<br>\n" : "\n");
            }
          }

        } catch (Exception e) {
          e.printStackTrace(err_out_);
          // The response is cancelled, and the remaining addresses are still tried.
          cHandle.cancelResponse();
        }
      }
    }

    try {
      cHandle.release();
    } catch (CacheException ce) {
      ce.printStackTrace(err_out_);
    }

    // The dump content is in the logs; this text only reports which requests completed.
    if (!isServlet) {
      text += ("\nPlease check output in the log file.\n");
    } else {
      text += ("<br>Please check output in the log file.<br>" +
               "<center>" + "<a href=\"javascript:window.close()\">Close" +
               " this window</a>" + "</center><br>\n");
    }

    return text;
  }

  /**
   * invalidate all Caches.
   *
   * @param isServlet is HTML page
   * @return String output text
   *
   */
  public String invalidate(boolean isServlet) {

    String out = "";

    // Any exception is reported as failure in the returned text; the trace goes to err_out_.
    try {
      Cache.invalidate();
      out += " invalidate finished.";
    } catch (Exception ce) {
      out += " invalidate failed.";
      ce.printStackTrace(err_out_);
    }

    if (!isServlet) {
      out += ("\n");
    } else {
      out += ("<br>\n");
    }

    // Only the HTML output gets a link that closes the browser window.
    if (isServlet) {
      out += ("<br><center>" + "<a href=\"javascript:window.close()\">" +
              "Close this window</a>" + "</center><br>\n");
    }

    return out;
  }

  /**
   * destroy all Caches.
   *
   * @param isServlet is HTML page
   * @return String output text
   */
  public String destroy(boolean isServlet) {

    String out = "";

    // Any exception is reported as failure in the returned text; the trace goes to err_out_.
    try {
      Cache.destroy();
      out += " destroy finished.";
    } catch (Exception ce) {
      out += " destroy failed.";
      ce.printStackTrace(err_out_);
    }

    if (!isServlet) {
      out += ("\n");
    } else {
      out += ("<br>\n");
    }

    // As in invalidate, only the HTML output gets the close-window link.
    if (isServlet) {
      out += ("<br><center>" + "<a href=\"javascript:window.close()\">" +
              "Close this window</a>" + "</center><br>\n");
    }

    return out;
  }

  /**
   * Sorts the vector in place. A sorting exception is swallowed and logged only when DEBUG logging
   * is enabled, leaving the vector in whatever order it then has.
   */
  public static void sort(Vector vector, CacheInfoComp comparator) {

    try {
      CacheSorter.sort(vector, comparator);
    } catch (Exception e) {
      // DEBUG: logger severity level for sort failures
      if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG)) {
        CacheInternal.logger.log("sort error", e);
      }
    }
  }

  /**
   * In distributed mode this is the channel's own address. Otherwise it is an Address for the
   * local host built as in getCacheAddress. Any exception yields null.
   */
  Address getLocalAddress() {

    Address addr = null;
    try {

      if (CacheInternal.cAttr.distribute) {
        addr = (Address)Net.chan.getLocalAddress();
      } else {
        addr = (new Address(InetAddress.getLocalHost(), 12345));
      }

    } catch(Exception e) {
    }

    return addr;
  }
}
