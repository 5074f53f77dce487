/*
 * Presents the device file system as a document of rows and lets the user open directories, copy,
 * paste, rename, delete and inspect entries, or pick a directory or a file for another screen.
 * startLoad shows a writer and hands it, with a path, to a Worker task, while listDirectory checks
 * a path, falls back to the root list and writes one row per entry, with directories before files.
 * Each row carries {caption, name or path, kind bytes}, and the selection helpers read the focused
 * row's record back to get names, full paths and flags. currentPath is the state every action
 * builds paths from, and the clipboard fields and pendingRename carry data from one user step to a
 * later one. saveAndExit stores currentPath in the static lastDirectory, so a later view-mode
 * browser reopens there.
 */
package app.filebrowser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 文件浏览器
 */
public final class FileBrowser extends BaseScreen {
	/**
	 * Soft key that submits the rename form; it is created only in view mode, and onCommand
	 * recognises it by reference.
	 */
	private Command2 renameCommand = null;

	/**
	 * Soft key that leaves the rename or attribute page; onCommand restores the list keys and
	 * calls window.goBack.
	 */
	private Command2 backCommand = null;

	/**
	 * Filled by the rename command as {new name, full old path} and read by commitRename.
	 */
	private String[] pendingRename = null;

	/**
	 * Full path of the entry chosen by copy; copyFile reads from it.
	 */
	private String copySource = null;

	/**
	 * Name of the copied entry, which paste writes into currentPath under the same name;
	 * hasClipboard tests only this field.
	 */
	private String clipboardName = null;

	/**
	 * Shared by every instance: saveAndExit stores the last listed path here, and a new view-mode
	 * browser starts from it.
	 */
	public static String lastDirectory;

	// 界面模式
	// 0.查看
	// 1.选取或保存
	// 2.选取目录
	private byte mode = 0;

	/**
	 * Preset directories shown at the top level, each as {caption, path, kind {1, 1}}, computed
	 * once per instance.
	 */
	private Vector defaultRoots;

	static {
		// Runs once when the class loads: registers it with Static under 21, then sets
		// lastDirectory to the root.
		Static.regClass(21);
		initStatics();
	}

	/**
	 * Every mode starts at the root, then takes a stored start directory: view mode uses
	 * lastDirectory and the other two use Controller.exportDirectory. Only view mode builds the
	 * full file menu and the rename and back keys; its item codes match performAction's cases (104
	 * open, only when the platform has an open command; 21 delete, 23 copy, 24 rename, 25
	 * attributes, 3 paste, 101 exit). A mode outside 0 to 2 keeps the root path and sets no
	 * commands here.
	 */
	public FileBrowser(AppContext appContext, BrowserWindow window, int mode) {
		super(appContext, window);
		this.mode = (byte) mode;
		currentPath = PATH_SEPARATOR;
		if (this.mode == MODE_VIEW) {
			this.currentPath = lastDirectory;
			this.leftCommand = new Command2(StringTable.get(395), (short) -1);
			this.rightCommand = new Command2(StringTable.get(401), (short) -1);

			this.renameCommand = new Command2(StringTable.get(400), (short) -1);
			this.backCommand = new Command2(StringTable.get(396), (short) -1);
			this.menu = new Menu(10, -121, this.appContext);
			if (Platform.hasOpenCommand()) {
				menu.addItem(StringTable.get(555), (byte) 104, null);
			}
			menu.addItem(StringTable.get(556), (byte) 21, null);
			menu.addItem(StringTable.get(557), (byte) 23, null);
			menu.addItem(StringTable.get(559), (byte) 24, null);
			menu.addItem(StringTable.get(561), (byte) 25, null);
			menu.addItem(StringTable.get(558), (byte) 3, null);
			menu.addItem(StringTable.get(572), (byte) 101, null);

			setCommands(leftCommand, rightCommand);
		} else if (this.mode == MODE_EXPORT) {
			this.currentPath = Controller.exportDirectory;
			this.leftCommand = new Command2(StringTable.get(395), (short) -1);
			this.rightCommand = new Command2(StringTable.get(401), (short) -1);
			buildMenu(MODE_EXPORT);
			setCommands(leftCommand, rightCommand);
		} else if (this.mode == MODE_FOLDER) {
			this.currentPath = Controller.exportDirectory;
			this.leftCommand = new Command2(StringTable.get(395), (short) -1);
			this.rightCommand = new Command2(StringTable.get(401), (short) -1);
			buildMenu(MODE_FOLDER);
			setCommands(leftCommand, rightCommand);
		}
		this.defaultRoots = defaultRoots();
	}

	private static final byte MODE_VIEW = 0;

	private static final byte MODE_EXPORT = 1;

	private static final byte MODE_FOLDER = 2;

	/**
	 * Export mode offers 100 (take the current directory) and 101 (exit); folder mode offers 102
	 * (take the selected file), 103 (clear the value) and 101. Any other type leaves an empty
	 * menu.
	 */
	private final void buildMenu(int type) {
		menu = new Menu(10, -121, appContext);
		if (type == MODE_EXPORT) {
			menu.addItem(StringTable.get(571), (byte) 100, null);
			menu.addItem(StringTable.get(572), (byte) 101, null);
		} else if (type == MODE_FOLDER) {
			menu.addItem(StringTable.get(573), (byte) 102, null);
			menu.addItem(StringTable.get(599), (byte) 103, null);
			menu.addItem(StringTable.get(572), (byte) 101, null);
		}
	}

	/**
	 * At the root the left (menu) key is hidden, so the file actions are not offered on the root
	 * list; the right key stays so the user can exit.
	 */
	public final void setCommands(Command2 lk, Command2 rk) {
		if (isRoot()) {
			window.setKeys(null, rk);
		} else {
			window.setKeys(lk, rk);
		}
	}

	/**
	 * Reloads currentPath into the given writer, or into a fresh one when nd is null.
	 */
	public final void load(MarkupWriter nd) {
		startLoad(nd, currentPath);
	}

	/**
	 * listDirectory sets currentPath before it writes rows, so this test reflects the path being
	 * shown.
	 */
	private final boolean isRoot() {
		// 列出磁盘根目录
		return PATH_SEPARATOR.equals(currentPath);
	}

	private static final String PATH_SEPARATOR = "/";

	/**
	 * The writer is shown at once, while a Worker task with code 20 receives this browser, the
	 * writer and the path; the path is not checked here.
	 */
	private void startLoad(MarkupWriter nd, String path) {
		if (nd == null) {
			nd = MarkupWriter.create();
		}
		new Worker(20, new Object[] { this, nd, path }).start();
		window.setDocument(nd);
	}

	/**
	 * Builds the row document for path and makes it current. A path that cannot be opened or
	 * listed falls back to the root, where the list comes from listRoots. If even that yields
	 * nothing, a message (or a plain error in quiet mode) is shown and the browser closes through
	 * saveAndExit. Any exception while building also closes it, and the message is chosen by
	 * whether the exception text mentions a SecurityException.
	 */
	public final void listDirectory(MarkupWriter nd, String path) {
		FileHandle conn = null;
		String[] listing = null;

		try {
			// 如果就是在文件系统中浏览，检查文件系统
			if (!PATH_SEPARATOR.equals(path)) {
				try {
					// READ_WRITE access is asked for even to list; an exception here counts as a
					// bad path and drops to the root.
					if ((conn = FileHandle.open(path, Connector.READ_WRITE)) != null) {
						listing = conn.list();
					}
				} catch (Exception e) {
					appContext.showError();
					path = PATH_SEPARATOR;
				}
				if (listing == null) {
					// 路径不存在或不是目录，回到根目录
					path = PATH_SEPARATOR;
				}
			}

			// 在文件系统顶层列出根目录
			if (PATH_SEPARATOR.equals(path)) {
				FileHandle roots;
				// At the root the entries are the file system roots rather than a directory
				// listing.
				listing = (roots = FileHandle.open(null, -1)) != null ? roots.listRoots() : null;
			}
			if (listing == null) {
				if (!Platform.isQuietMode()) {
					appContext.showMessage(StringTable.get(96) + StringTable.get(586));
				} else {
					appContext.showError();
				}
				saveAndExit();
				return;
			}
			// Set before any row is written, so isRoot below and every later action see the path
			// actually listed, which may be the root after a fallback.
			currentPath = path;
			if (nd == null) {
				nd = MarkupWriter.create();
			}
			// The type "ext:fls" marks the list document; the rename and attribute pages add
			// "-rename" and "-attribute", and onCommand checks the rename type.
			nd.setType("ext:fls");

			nd.setAttribute(10);

			nd.setAttribute(9);

			nd.setAttribute(15);
			nd.flags |= 8;
			nd.setMode(2);

			nd.openBody();
			nd.openBlock();

			// 计算List Item Width
			final int width = AppContext.screenWidth - (nd.margin << 1);
			final int height = StringUtil.fontHeight(AppContext.defaultFont) + 4;

			nd.itemIndex = 0;

			if (!isRoot()) {
				// Below the root the first row is "..." with kind {1, 3}: a directory whose flags
				// pass hasFlag(.., 2), which openSelected and paintItem treat as the link to the
				// parent.
				BrowserWindow.appendItem(nd, MarkupWriter.ROW, width, height, new Object[] { "...", "...", new byte[] { 1, 3 } });
			} else {
				// At the root the preset directories are written before the listed roots.
				for (int i = 0; i < defaultRoots.size(); i++) {
					BrowserWindow.appendItem(nd, MarkupWriter.ROW, width, height, (Object[]) defaultRoots.elementAt(i));
				}
			}

			// 先显示目录，再显示文件
			for (int types = 0; types < 2; ++types) {
				for (int i = 0; listing != null && i < listing.length; i++) {
					final String entry = listing[i];
					final boolean isFile = !entry.endsWith(PATH_SEPARATOR);

					if (isFile && types == 0 || !isFile && types == 1) {
						continue;
					}

					// 如果任何目录条目的是子目录，跳过此特定的一个。
					final int slash = entry.indexOf('/', 0);
					// A slash anywhere but at the end means a nested path, e.g. "a/b" or "a/b/",
					// and the entry is dropped; "a/" passes.
					if (slash >= 0 && slash < entry.length() - 1) {
						continue;
					}
					// Directories lose their trailing slash for display and navigation, and
					// navigateTo adds it back. Files get kind {0, 0} and directories {1, 1}.
					final String s = isFile ? entry : entry.substring(0, entry.length() - 1);
					BrowserWindow.appendItem(nd, MarkupWriter.ROW, width, height, new Object[] { s, s, new byte[] { isFile ? (byte) 0 : 1, isFile ? (byte) 0 : 1 } });
				}
			}
			// Items are closed and the document finished only after both passes, then laid out
			// once.
			nd.endItems();

			nd.finish();
			nd.layout(true, -1);
			// Set again after the listing so the left key shows or hides to match the new path.
			setCommands(leftCommand, rightCommand);

		} catch (Exception e) {
			// The browser is closed first, then the message is chosen from the exception text.
			saveAndExit();
			String r = e.toString();
			// 仅供参考，如果是写保护了,
			if (r.toLowerCase().indexOf("securityexception") != -1) {
				appContext.showMessage(StringTable.get(96) + StringTable.get(586));
			} else {
				appContext.showError();
			}
			return;
		} finally {
			// Runs on every exit, including the early returns, so the version bump and repaint
			// happen even when the browser has closed.
			nd.version++;
			window.repaint();
			try {
				if (conn != null && !conn.isClosed()) {
					conn.close();
				}
			} catch (Exception ee) {
				// 忽略
			}
		}
	}

	/**
	 * Stores the current path for the next view-mode browser, then closes the window; export and
	 * folder modes keep their own start in Controller.exportDirectory.
	 */
	private void saveAndExit() {
		lastDirectory = currentPath;
		window.close();
	}

	/**
	 * Commands are matched by reference. The right key first closes an open menu, otherwise goes
	 * up one level, and at the root exits. Back restores the list keys and returns to the previous
	 * page.
	 */
	public final void onCommand(Command2 command) {
		if (command == null) {
			return;
		}
		if (command == leftCommand) {
			window.menu.open(window);
			window.repaint();
		} else if (command == rightCommand) {
			if (window.menu != null && window.menu.state == 1) {
				window.menu.close();
				window.repaint();
			} else if (!isRoot()) {
				navigateTo(null);
			} else {
				saveAndExit();
				appContext.refresh();
			}
		} else if (command == backCommand) {
			// view
			setCommands(leftCommand, rightCommand);
			window.goBack((byte) -1);
		} else if (command == renameCommand) {
			MarkupWriter c;
			// Row 0 of getValues must hold the field names "n" and "h" and row 1 their values; any
			// other page or missing value is ignored.
			final String[][] fds = (c = window.getFocusedItem()).form.getValues();
			if (c.type.equals("ext:fls-rename") && fds != null && fds[0][0] != null && fds[0][0].equals("n") && fds[0][1] != null && fds[0][1].equals("h") && fds[1][0] != null && fds[1][1] != null) {
				final String newName = fds[1][0];
				final String path = fds[1][1];
				// Stored as {new name, old full path} for commitRename; a Worker task with code 6
				// is then started.
				pendingRename = new String[] { newName, path };
				new Worker(6, this).start();
			}
		} else {
			// 其余命令交给窗口处理
			if (command != null && window != null) {
				// Any other command goes to the window.
				window.dispatchCommand(command);
			}
		}
	}

	/**
	 * Runs an action code: the menu codes from the constructor and buildMenu, plus a few codes
	 * used internally.
	 */
	public final void performAction(byte action) {
		switch (action) {
		case 1:
			// Code 1 replays Canvas.FIRE (value 8) through onKey, so the focused row opens.
			onKey(8, new int[1]);
			return;
		case 3:
			// 粘贴
			if (!hasClipboard()) {
				appContext.showMessage(StringTable.get(570));
				return;
			}
			new Worker(5, this).start();
			return;
		case 21:
			// 删除
			if (!hasSelection()) {
				return;
			}
			// isWritable is false with no selection and for rows whose flags pass hasFlag(p, 2),
			// the same test that marks the "..." row.
			if (!isWritable()) {
				return;
			}
			// confirm receives this action code; when it returns false, Worker task 7 starts at
			// once, and otherwise nothing more happens here.
			if (!window.confirm((byte) -121, action, null)) {
				new Worker(7, this).start();
				return;
			}
			break;
		case 23: {
			// 复制
			int p = selectedAttributes();
			int copyable = 0;
			if (p == -1) {
				copyable = 0;
			}
			if (!StringUtil.hasFlag(p, 1)) {
				copyable = 1;
			}
			if (copyable != 0) {
				copySource = selectedPath();
				clipboardName = selectedName();
				appContext.showMessage(StringTable.get(569));
				return;
			}
			appContext.showError();
			return;
		}
		case 24: {
			// 重命名
			if (!hasSelection()) {
				return;
			}
			if (!isWritable()) {
				return;
			}
			final MarkupWriter n2 = MarkupWriter.create();
			try {
				// onCommand accepts the form only on this page type. Field "n" holds the editable
				// name, prefilled with the current one, and hidden "h" carries the full old path;
				// renameFile cuts names longer than 200 characters.
				n2.setType("ext:fls" + "-rename");
				n2.openBody();
				n2.openBlock();

				n2.setTitle(StringTable.get(559));
				n2.appendText(selectedPath().toCharArray());

				n2.lineBreak();
				n2.addInput(0, "n", null, selectedName(), null, AppContext.defaultFont, 4, 512, -1, 2, 1, false);
				n2.addHidden(0, "h", null, selectedPath());
				n2.layout(true, -1);
				n2.closeElement();
				n2.finish();
				window.setDocument(n2);

				// The list keys are replaced by submit and back until back restores them.
				window.setKeys(renameCommand, backCommand);
			} catch (Exception e) {
				// If building fails the list stays shown, and the finally still repaints.
				return;
			} finally {
				window.repaint();
			}
			return;
		}
		case 25: {
			// 属性
			if (!hasSelection()) {
				return;
			}
			if (!isWritable()) {
				return;
			}
			final MarkupWriter n = MarkupWriter.create();
			FileHandle conn = null;
			try {
				// Shows name, containing directory, size (files only), last-modified time and the
				// read, write and hidden flags, each flag as string 161 when true and 162 when
				// false.
				n.setType("ext:fls" + "-attribute");
				n.openBody();
				n.openBlock();

				n.setTitle(StringTable.get(561));
				n.setStyle("background-color:#1874CD;");
				n.openSpan();
				n.appendText(StringUtil.concat(StringTable.get(568), ":").toCharArray());
				n.closeElement();
				n.appendText(selectedName().toCharArray());
				n.lineBreak();

				n.setStyle("background-color:#1874CD;");
				n.openSpan();
				n.appendText(StringUtil.concat(StringTable.get(562), ":").toCharArray());
				n.closeElement();
				n.appendText(currentPath.toCharArray());
				n.lineBreak();

				// This handle is closed in the finally on every path, including when a getter
				// throws and the page is dropped.
				conn = FileHandle.open(selectedPath(), Connector.READ_WRITE);
				if (!conn.isDirectory()) {
					n.setStyle("background-color:#63B8FF;");
					n.openSpan();
					n.appendText(StringUtil.concat(StringTable.get(563), ":").toCharArray());
					n.closeElement();
					n.appendText(StringUtil.formatSize(conn.fileSize()).toCharArray());
				}
				n.setStyle("width:100%");
				n.openRow();
				n.appendText(StringUtil.concat(StringTable.get(564), ":").toCharArray());
				n.appendText(StringUtil.formatDate(-1, conn.lastModified()).toCharArray());

				n.setStyle("width:100%");
				n.openRow();
				n.appendText(StringUtil.concat(StringTable.get(565), ":").toCharArray());
				n.appendText((conn.canRead() ? StringTable.get(161) : StringTable.get(162)).toCharArray());
				n.lineBreak();
				n.appendText(StringUtil.concat(StringTable.get(566), ":").toCharArray());
				n.appendText((conn.canWrite() ? StringTable.get(161) : StringTable.get(162)).toCharArray());
				n.lineBreak();
				n.appendText(StringUtil.concat(StringTable.get(567), ":").toCharArray());
				n.appendText((conn.isHidden() ? StringTable.get(161) : StringTable.get(162)).toCharArray());
				n.lineBreak();
				n.closeElement();
				n.finish();
				window.setDocument(n);
				// This page offers only a back key.
				window.setKeys(null, backCommand);
			} catch (Exception e) {
				return;
			} finally {
				try {
					if (conn != null && !conn.isClosed()) {
						conn.close();
					}
				} catch (Exception e) {
					// 忽略
				}
				window.repaint();
			}
			return;
		}
		case 100:
			// 选定当前目录并退出
			if (mode == MODE_EXPORT) {
				this.window.appContext.setValue(this.currentPath);
				saveAndExit();
				// 记住当前位置，以便下次保存
				Controller.exportDirectory = this.currentPath;
			}
			appContext.refresh();
			return;
		case 101:
			// 退出
			saveAndExit();
			appContext.refresh();
			return;
		case 102: {
			// 选择文件，插入选择好的文件路径
			if (!hasSelection()) {
				return;
			}
			if (!isWritable()) {
				return;
			}
			int p;
			int selectable;
			// No row (-1) and rows passing hasFlag(p, 1) are refused; files carry flags 0 and
			// directories 1.
			if ((p = selectedAttributes()) == -1) {
				selectable = 0;
			} else {
				selectable = StringUtil.hasFlag(p, 1) ? 0 : 1;
			}
			if (selectable == 0) {
				return;
			}

			// Only folder mode stores a file; export mode only refreshes.
			if (mode == MODE_FOLDER) {
				if (appContext != null) {
					final MarkupWriter m = window.appContext.getFocusedItem();
					final String f = m.getAccept();
					int maxSize = m.getMaxSize();
					final String p2 = selectedPath();
					// The file must fit the field's maximum size (-1 means no limit), and when an
					// accept list is set, the extension minus its first character must be in it.
					// fileSize returns -1 for a file it cannot open, which passes the size test.
					// Example: maxSize 1000 and a 2000-byte file shows the size alert.
					if (maxSize != -1 && maxSize < FileBrowser.fileSize(p2)) {
						window.showAlert(new String[] { StringUtil.concat(StringTable.get(171), StringUtil.formatSize(maxSize)) });
					} else if (StringUtil.isNotEmpty(f) && StringUtil.indexOfItem(f, FileHandle.getExtension(p2).substring(1)) == -1) {
						window.showAlert(new String[] { StringTable.get(172) });
					} else {
						m.setValue(p2.toCharArray());
						// On success the field gets the full path, and the current directory
						// becomes the next start for both non-view modes.
						Controller.exportDirectory = currentPath;
						saveAndExit();
					}
				} else {
					saveAndExit();
				}
			}
			appContext.refresh();
			return;
		}
		case 103:
			// 取消选择
			if (appContext != null) {
				// Clears the field's value to an empty array before leaving.
				appContext.getFocusedItem().setValue(new char[0]);
			}
			saveAndExit();
			return;
		case 104:
			openSelected();
			break;
		default:
			break;
		}
	}

	/**
	 * 执行粘贴动作
	 * 
	 */
	public final void paste() {

		// Both outcomes reload the current directory: navigateTo("") appends nothing and no slash,
		// so e.g. "/e/docs/" is listed again.
		if (copyFile()) {
			navigateTo("");
			appContext.showMessage(StringTable.get(575));
		} else {
			navigateTo("");
			appContext.showError();
		}
	}

	/**
	 * 剪贴板中是否有文件
	 */
	public final boolean hasClipboard() {
		return clipboardName != null && clipboardName.length() > 0;
	}

	/**
	 * 从文件系统中下载指定路径的文件
	 * 
	 * @param path
	 *            文件路径
	 * @param os
	 *            目的OutputStream
	 * @param l
	 *            监听器
	 * @param document
	 *            保存图片数据的文档
	 * @param index
	 *            当前文件序号
	 * @param total
	 *            文件总数
	 * @param isRms
	 *            是否从文档中的图片数据读取
	 */
	public static final void exportFile(String path, OutputStream os, ProgressListener l, MarkupWriter document, int index, int total, boolean isRms) throws IOException {
		FileHandle fc = null;
		ByteArrayInputStream bais = null;
		InputStream ins = null;
		int read = 0;
		long lastTimestamp = 0;
		byte[] saveBytes = null;
		try {
			if (isRms) {
				// In image mode the bytes come from document.images; with no document or no
				// images, saveBytes stays null and the export fails below.
				if (document != null && document.images != null) {
					// The number between the fixed prefix and ".png" indexes document.images, e.g.
					// a 3 there selects element 3.
					int num = Integer.parseInt(path.substring("photo://UC_Photo_".length(), path.indexOf(".png")));
					saveBytes = (byte[]) document.images.elementAt(num);
				}
				if (saveBytes != null) {
					bais = new ByteArrayInputStream(saveBytes);
					ins = new DataInputStream(bais);
				}
			} else {

				// Directories and missing files leave ins null.
				fc = FileHandle.open(path, Connector.READ_WRITE);
				if (!fc.isDirectory() && fc.exists()) {
					ins = fc.openInputStream();
				}
			}
			if (ins != null) {
				// Copies in 10 KB chunks until end of stream or until the listener turns inactive;
				// stopping early still returns normally.
				byte[] buffer = new byte[10240];
				StringBuffer sb = new StringBuffer(StringTable.get(629));
				int read2 = 0;
				// Total for the progress text: the array length or the file size.
				long size = isRms ? saveBytes.length : fc.fileSize();
				while ((read2 = ins.read(buffer)) != -1) {
					if (!l.isActive()) {
						break;
					}
					os.write(buffer, 0, read2);
					read += read2;
					long now = System.currentTimeMillis();
					// The message is refreshed at most once a second, and lastTimestamp starts at
					// 0, so the first chunk updates it. Example for index 1 of 3: the prefix, "
					// [2/3] ", then bytes read over the total.
					if (now - lastTimestamp > 1000) {
						// Cuts back to the fixed prefix before the new counts are appended.
						sb.setLength(StringTable.get(629).length());
						if (total > 1) {
							sb.append(" [").append(index + 1).append('/').append(total).append("] ");
						}
						sb.append(StringUtil.formatSize(read)).append('/').append(StringUtil.formatSize(size));
						if (l.isActive()) {
							l.setMessage(sb.toString());
						}
						lastTimestamp = System.currentTimeMillis();
					}
				}
				Platform.collectGarbage();
			} else {
				// A missing file or picture fails the export, as does any error above.
				throw new IOException(path);
			}
		} catch (Throwable e) {
			// Every failure, including the IOException(path) above, is rethrown as an IOException
			// carrying the caught exception's text.
			throw new IOException(e.toString());
		} finally {
			// Streams and the handle are closed on every path, and close errors are ignored.
			if (ins != null) {
				try {
					ins.close();
				} catch (Exception e) {

				}
			}
			if (bais != null)
				try {
					bais.close();
				} catch (IOException e) {

				}
			if (fc != null && !fc.isClosed()) {
				try {
					fc.close();
				} catch (Exception e) {

				}
			}
		}

	}

	/**
	 * 从剪贴板复制文件
	 * 
	 */
	private final boolean copyFile() {
		// Nothing is pasted at the root level, with an empty clipboard or onto the copied file
		// itself. The target is currentPath plus the copied name and is created when missing.
		if (clipboardName == null || clipboardName.length() == 0 || isRoot() || (currentPath + clipboardName).equals(copySource)) {
			return false;
		}
		// Any exception makes the result false; if opening the source stream fails, the target may
		// already have been created.
		boolean copied = true;
		InputStream fis = null;
		OutputStream fos = null;
		FileHandle source = null;
		FileHandle target = null;
		try {
			target = FileHandle.open(currentPath + clipboardName, Connector.READ_WRITE);
			source = FileHandle.open(copySource, Connector.READ_WRITE);

			if (!target.exists()) {
				target.create();
			}
			fis = source.openInputStream();
			fos = target.openOutputStream();
			int c;
			byte[] b = new byte[1024];
			// Copies 1 KB at a time until read returns 0 or less; streams are closed here and
			// again in the finally, where errors are ignored.
			while ((c = fis.read(b, 0, b.length)) > 0) {
				fos.write(b, 0, c);
			}
			fis.close();
			fos.close();

		} catch (Exception e) {
			copied = false;

		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (Exception e) {

			}
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {

			}
			try {
				if (source != null && !source.isClosed()) {
					source.close();
				}
			} catch (Exception e) {

			}
			try {
				if (target != null && !target.isClosed()) {
					target.close();
				}
			} catch (Exception e) {

			}
		}
		return copied;
	}

	/**
	 * 提交文件重命名
	 * 
	 */
	public final void commitRename() {
		// pendingRename is {new name, full path}, so the path is element 1 and the new name
		// element 0, matching renameFile(filePath, newName).
		String[] data = pendingRename;
		String path = data[1];
		String newName = data[0];
		// Whether or not the rename succeeds, the directory is reloaded so the list is current.
		if (renameFile(path, newName)) {
			navigateTo("");
			appContext.showSuccess();
		} else {
			navigateTo("");
			appContext.showError();
		}
	}

	/**
	 * 重命名文件
	 * 
	 * @param filePath
	 *            文件路径
	 * @param newName
	 *            新名称，最多200个字符
	 * @return 是否成功
	 */
	public static boolean renameFile(String filePath, String newName) {
		boolean written = false;
		FileHandle file = null;
		try {

			// An empty or null path or name returns false without opening anything; names over 200
			// characters keep their first 200.
			if (StringUtil.isNotEmpty(filePath) && StringUtil.isNotEmpty(newName)) {
				if (newName.length() > 200) {
					newName = newName.substring(0, 200);
				}

				// Any exception from opening or renaming returns false; the handle is closed in
				// the finally.
				file = FileHandle.open(filePath, Connector.READ_WRITE);
				file.rename(newName);
				written = true;
			}

		} catch (Exception e) {
			written = false;
		} finally {
			try {
				if (file != null && !file.isClosed()) {
					file.close();
				}
			} catch (Exception e) {

			}
		}
		return written;
	}

	/**
	 * 从文件系统上删除所选文件或文件夹
	 * 
	 */
	public final void deleteSelected() {
		// selectedPath is currentPath plus the focused row's name; the directory is reloaded
		// whatever the result.
		if (deleteFile(selectedPath())) {
			navigateTo("");
			appContext.showSuccess();
		} else {
			navigateTo("");
			appContext.showError();
		}
	}

	/**
	 * 删除文件
	 * 
	 * @param filePath
	 *            文件路径
	 * @return 是否成功
	 */
	public static boolean deleteFile(String filePath) {
		// Starts true, so the result is false only when opening or deleting throws.
		boolean deleted = true;
		FileHandle file = null;
		try {
			file = FileHandle.open(filePath, Connector.READ_WRITE);
			file.delete();

		} catch (Exception e) {
			deleted = false;

		} finally {
			try {
				if (file != null && !file.isClosed()) {
					file.close();
				}
			} catch (Exception e) {

			}
		}
		return deleted;

	}

	/**
	 * 按键事件发生时触发
	 * 
	 * @param k
	 *            键码
	 * @param points
	 *            触点坐标
	 */
	public final void onKey(int k, int[] points) {

		// An open menu, then an open overlay, takes every key before this screen sees it.
		if (window.menu != null && window.menu.state == 1) {
			window.menu.handleKey(k);
			return;
		}
		if (window.overlay != null && window.overlay.state == 1) {
			window.overlay.handleKey(k);
			return;
		}
		// 编辑键处理在这里最优先
		switch (k) {
		// Key -8 runs the delete action; -7 and -6 replay the window's right and left soft-key
		// commands through onCommand.
		case -8:
			performAction((byte) 21);
			appContext.refresh();
			return;
		case -7:
			onCommand(window.getRightKey());
			return;
		case -6:
			onCommand(window.getLeftKey());
			return;
		case Canvas.FIRE:
		case Canvas.KEY_NUM5:
			// Fire and 5 open the selection. Only unhandled cases reach the window's default
			// dispatch.
			if (openSelected()) {
				return;
			}
			break;
		}
		// Every other key, and fire or 5 when openSelected declines, goes to the window's default
		// handling.
		window.dispatchKey(k, points);
	}

	/**
	 * 检查所选文件是否可写
	 */
	public final boolean isWritable() {
		// No selection counts as not writable.
		int p = selectedAttributes();
		if (p == -1) {
			return false;
		}
		return !StringUtil.hasFlag(p, 2);
	}

	/**
	 * 取得所选文件的属性
	 * 
	 * @return 属性
	 */
	private final int selectedAttributes() {
		// Byte 1 of a row's kind array holds its flags. Files carry 0, listed and default root
		// directories 1, and the "..." entry 3. -1 stands for no selected row.
		byte[] b = selectedRecord();
		return b == null ? -1 : ((byte[]) recordAt(b)[2])[1];
	}

	/**
	 * Returns the focused entry's byte tag, or null when nothing is focused, the index is outside
	 * 0 to count-1, or the entry is hidden. An entry is either a byte array itself or a nested
	 * DataRecord whose data is used.
	 */
	private byte[] selectedRecord() {
		final MarkupWriter n = window.getFocusedItem();
		DataRecord rd = n.focusRecord;
		int focusIndex = n.focusIndex;
		if (rd == null || focusIndex < 0 || focusIndex >= rd.count) {
			return null;
		}
		if (!n.isVisible(rd, focusIndex)) {
			return null;
		}
		byte[] b = null;
		if (rd != null && focusIndex != -1) {
			b = rd.entries[focusIndex] instanceof byte[] ? (byte[]) rd.entries[focusIndex] : ((DataRecord) rd.entries[focusIndex]).data;
		}
		return b;
	}

	/**
	 * 是否有选中的文件或文件夹
	 * 
	 * @return 有选中项时为 true
	 */
	private boolean hasSelection() {
		// Checks only that a record is focused and the index is not -1; range and visibility are
		// left to selectedRecord.
		final MarkupWriter c = window.getFocusedItem();
		if (c.focusRecord == null || c.focusIndex == -1) {
			return false;
		}
		return true;
	}

	/**
	 * 取得所选文件或目录的路径(全部路径)
	 * 
	 * @return 路径
	 */
	private String selectedPath() {
		// Paths reached through navigateTo end in a slash, so "/e/docs/" plus "a.txt" gives
		// "/e/docs/a.txt".
		return this.currentPath + selectedName();
	}

	/**
	 * 取得所选文件或目录的名称
	 * 
	 * @return 名称
	 */
	private String selectedName() {
		// Element 0 of the row data is its caption, which for listed entries is the entry's name.
		return (String) recordAt(selectedRecord())[0];
	}

	private Object[] recordAt(byte[] binTag) {
		MarkupWriter n = window.getFocusedItem();
		// The tag stores, at offset BrowserWindow.tagBytes, the index of the row's data in the
		// writer's items vector.
		int c = DataRecord.readIndex(binTag, BrowserWindow.tagBytes, 0);
		return (Object[]) n.items.elementAt(c);
	}

	/**
	 * 打开选中项目
	 * 
	 * @return 是否已处理
	 */
	private boolean openSelected() {
		byte[] b;
		// Returns true when the key is consumed, including when nothing is focused.
		if ((b = selectedRecord()) == null) {
			return true;
		}
		// ROW is the item type every row here is appended with. Other focused items are left to the
		// window.
		if (b[0] == MarkupWriter.ROW) {
			Object[] rdata = recordAt(b);
			byte[] s = (byte[]) rdata[2];
			// Kind byte 0 is 1 for directories and 0 for files. Directories open by element 1, the
			// path part, so a preset root such as "Nand/picture/" opens by its path rather than
			// its caption.
			if (s[0] == 1) {
				if (StringUtil.hasFlag(s[1], 2)) {
					// 返回上级目录
					navigateTo(null);
				} else {
					String dir = (String) rdata[1];
					navigateTo(dir);
				}
			} else if (s[0] == 0) {
				// 选中文件
				if (mode == MODE_EXPORT) {
					performAction((byte) 100);
				} else if (mode == MODE_FOLDER) {
					performAction((byte) 102);
				}

			}
			return true;
		}
		return false;
	}

	/**
	 * null goes up one level and is ignored at the root; otherwise path is appended to currentPath
	 * with a slash added unless path is empty or already ends in one. Example: "/e/" and "docs"
	 * give "/e/docs/", and "" reloads currentPath.
	 */
	private void navigateTo(String path) {
		StringBuffer sb = new StringBuffer(30);
		if (path == null) {
			// Navigate up
			if (isRoot()) {
				// Already at root, should not navigate up
				return;
			}
			sb.append(parentPath(currentPath));
		} else {
			// Navigate down
			sb.append(currentPath).append(path);
			if (!("".equals(path) || path.endsWith(PATH_SEPARATOR))) {
				sb.append('/');
			}
		}
		startLoad(null, sb.toString());
	}

	/**
	 * Cuts after the second-to-last slash. Example: "/a/b/" finds slashes at 4 then 2 and returns
	 * "/a/"; "/a/" finds 2 then 0 and returns "/".
	 */
	private static String parentPath(String p) {
		String pathBeingModified = p;
		int smash = 0;
		for (int i = p.length() - 1; i >= 0; --i) {
			if (p.charAt(i) == '/') {
				// 截到倒数第二个斜杠为止
				if (smash == 1) {
					smash = i;
					break;
				}
				smash++;
			}
		}

		if (smash >= 0) {
			pathBeingModified = pathBeingModified.substring(0, smash + 1);
		}

		return pathBeingModified;
	}

	/**
	 * 绘制文件列表项
	 */
	public static boolean paintItem(Painter p, MarkupWriter m, byte[] b, Object o) {
		// Bytes 1 and 5 of the layout tag give the row's x, y and its width, height; 2 is added to
		// y as padding.
		int x = DataRecord.readFirst(b, 1);
		// 考虑到内容边距
		int y = DataRecord.readSecond(b, 1) + 2;
		int w = DataRecord.readFirst(b, 5);
		int h = DataRecord.readSecond(b, 5);
		// 图标高度假定为15，垂直居中
		int iconY = y + (h - 15 >> 1);
		final Object[] data = (Object[]) o;
		final String s = (String) data[0];
		final byte[] d = (byte[]) data[2];
		Image icon = null;

		// Icon 27 marks the parent link, 26 other directories and 28 files; any other kind draws
		// no icon but keeps the text offset.
		if (d[0] == 1) {
			// dir
			if (StringUtil.hasFlag(d[1], 2)) {
				// 上级目录
				icon = Codec.getIcon(27);
			} else {
				icon = Codec.getIcon(26);
			}
		} else if (d[0] == 0) {
			// file
			icon = Codec.getIcon(28);
		}
		if (icon != null) {
			p.drawImage(icon, x, iconY, Graphics.LEFT | Graphics.TOP);
		}
		// Text starts 15 pixels in (13 for the icon, 2 gap) and is cut with "..." to fit the
		// remaining width.
		x += 13 + 2;
		p.setFont(Codec.fonts[250]);
		p.setColor(m.textColor);
		p.drawText(s, x, y, w - 13 - 2, h, 1, 2, "...", true, 0);
		return true;
	}

	// 取得系统根目录列表
	private static Vector defaultRoots() {
		// Up to five preset roots, in the order graphics, music, tones, photos, videos. With
		// file-connection support the paths and names come from the fileconn.dir system
		// properties; a Nand device gets three fixed paths; otherwise the vector is empty.
		Vector v = new Vector(5);
		String[] captions = new String[5];
		String[] roots = new String[5];
		if (Platform.supportsFileConnection()) {
			captions[0] = StringUtil.getProperty("fileconn.dir.graphics.name");
			roots[0] = StringUtil.getProperty("fileconn.dir.graphics");
			captions[1] = StringUtil.getProperty("fileconn.dir.music.name");
			roots[1] = StringUtil.getProperty("fileconn.dir.music");
			captions[2] = StringUtil.getProperty("fileconn.dir.tones.name");
			roots[2] = StringUtil.getProperty("fileconn.dir.tones");
			captions[3] = StringUtil.getProperty("fileconn.dir.photos.name");
			roots[3] = StringUtil.getProperty("fileconn.dir.photos");
			captions[4] = StringUtil.getProperty("fileconn.dir.videos.name");
			roots[4] = StringUtil.getProperty("fileconn.dir.videos");
			final String KEYWORD = "file://";
			try {
				final int[] i18n = new int[] { 594, 595, 596, 597, 598 };
				for (int i = 0; i < captions.length; i++) {
					// A caption is reduced to its last path segment, then replaced by localized
					// string 594 to 598 when absent or when its first character code is at most
					// 256. An exception, e.g. from an empty caption, ends the remaining caption
					// and root processing.
					captions[i] = baseName(captions[i]);
					if (captions[i] == null || captions[i] != null && captions[i].charAt(0) <= 256) {
						captions[i] = StringTable.get(i18n[i]);
					}
				}
				int stripLen = KEYWORD.length();
				for (int i = 0; i < roots.length; i++) {
					if (roots[i] != null && roots[i].startsWith(KEYWORD)) {
						roots[i] = roots[i].substring(stripLen + 1);
					}
				}
			} catch (Exception e) {
			}
		} else if (Platform.isNandDevice()) {
			// Nand devices list picture, music and video under captions 594, 595 and 598.
			captions[0] = StringTable.get(594);
			roots[0] = "Nand/picture/";
			captions[1] = StringTable.get(595);
			roots[1] = "Nand/music/";
			captions[2] = StringTable.get(598);
			roots[2] = "Nand/video/";
		}

		for (int i = 0; i < captions.length; i++) {
			// Missing roots are skipped, so the vector holds only the roots found, each with kind
			// {1, 1}.
			if (roots[i] != null) {
				v.addElement(new Object[] { captions[i], roots[i], new byte[] { 1, 1 } });
			}
		}
		return v;
	}

	/**
	 * Returns the last segment without a trailing slash: "a/b/" gives "b", and "b" stays "b"; null
	 * and one-character strings come back unchanged.
	 */
	private static String baseName(String s) {
		// 取路径的最后一段作为名称

		if (s == null || s.length() <= 1) {
			return s;
		}
		try {
			String str = s;

			if (str.endsWith("/")) {
				str = str.substring(0, str.length() - 1);
			}

			int start = str.lastIndexOf('/');

			if (start >= 0 && start < str.length()) {
				str = str.substring(start + 1);
			}
			return str;
		} catch (Exception ignored) {
			return s;
		}
	}

	/**
	 * 取得文件大小
	 * 
	 * @param filename
	 *            文件名
	 * @return 大小
	 */
	private static long fileSize(String filename) {
		// Returns -1 when the file cannot be opened or sized.
		long size = -1;
		FileHandle fc = null;
		try {
			fc = FileHandle.open(filename, Connector.READ_WRITE);

			size = fc.fileSize();
		} catch (Exception e) {

		} finally {
			try {
				if (fc != null) {
					fc.close();
				}
			} catch (Exception e) {
			}
		}
		return size;
	}
/**
 * Resets the shared start directory to the root; the static initializer calls it.
 */
public static void initStatics(){
	lastDirectory = PATH_SEPARATOR;
}
/**
 * Sets the shared start directory to null.
 */
public static void clearStatics(){
	lastDirectory = null;
}
}
