/*
 * Finds files whose names match a pattern under configured folders, adds new ones to a temporary
 * book table through BookDatabase, and indexes the found books in memory by file and by table id.
 * build starts one low-priority thread that runs scanBooks and then syncBooks. Progress codes and
 * visited paths go to the Handler as messages 1000 and 1001. scanBooks first drops table rows
 * whose files have vanished, then walks the folders breadth-first. It then adds files missing from
 * the table and removes rows for table files the walk did not find. The volatile status marks when
 * the scan has ended and gates syncBooks.
 */
package com.elbelix.myreader.filesystem;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.elbelix.myreader.common.StoragePaths;
import com.elbelix.myreader.ui.bookshelf.AddBookFromDirsActivity;
import com.elbelix.myreader.ui.bookshelf.BookDatabase;
import com.elbelix.myreader.ui.bookshelf.BookFileUtils;
import com.elbelix.myreader.ui.bookshelf.BookInfo;
import com.elbelix.myreader.ui.bookshelf.FileInfo;
import com.elbelix.myreader.ui.bookshelf.BookRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BookCollection {

	/**
	 * done is true for both Succeeded and Failed, so syncBooks runs after the scan ends whether it
	 * worked or not.
	 */
	public static enum Status {
		NotStarted(false),
		Started(false),
		Succeeded(true),
		Failed(true);

		public final Boolean done;

		private Status(boolean done) {
			this.done = done;
		}
	}

	public final String fileRegex;
	public final List<String> paths;

	private Activity activity;
	private BookDatabase listener;
	private Handler handler;

	/**
	 * Paths waiting for syncBooks; the list is cleared at the end of each sync.
	 */
	private final List<String> pendingPaths = Collections.
			synchronizedList(new LinkedList<String>());
	/**
	 * Insertion-ordered synchronized map; iterating its views needs its lock held, as detachBook
	 * and syncBooks do.
	 */
	private final Map<FileNode, BookInfo> booksByFile =
			Collections.
					synchronizedMap(new LinkedHashMap<FileNode, BookInfo>());
	private final Map<Long, BookInfo> booksById =
			Collections.
					synchronizedMap(new HashMap<Long, BookInfo>());

	private volatile Status status = Status.NotStarted;

	public BookInfo getBookInfo(FileNode file) {

		BookInfo book = (file != null) ? booksByFile.get(file) : null;
		return book;
	}

	/**
	 * values().remove takes out the first entry whose value equals book; the id index entry goes
	 * too when the book has an id.
	 */
	private void detachBook(BookInfo book, boolean deleteFromDisk) {
		if (book == null) {
			return;
		}
		synchronized (booksByFile) {
			// Only the in-memory entries go; the file and its temp-table row stay.
			booksByFile.values().remove(book);
			if (book.getFileInfo() != null && book.getFileInfo().id != null) {
				booksById.remove(book.getFileInfo().id);
			}
		}
	}

	/**
	 * Returns whether the book was indexed before the call, so a second call for the same book
	 * returns false.
	 */
	public boolean removeBook(BookInfo book, boolean deleteFromDisk) {
		if (book == null) {
			return false;
		}
		boolean known = booksByFile.containsValue(book);
		detachBook(book, true);
		return known;
	}

	private void scanBooks(Handler handle) {
		Set<BookFile> oldFiles = new HashSet<>();
		List<BookRecord> tbs = listener.getBooksFromTmpTable();
		List<BookRecord> changeds = new ArrayList<>();
		if (tbs != null) {
			for (BookRecord bc :
					tbs) {
				// Rows for vanished files lose their cover and row here. They are collected in
				// changeds and taken out of tbs after the loop, because removing inside the
				// for-each would throw ConcurrentModificationException.
				if (!BookFileUtils.fileExists(bc.fileName)) {
					deleteBookCover(bc.fileName);
					listener.deleteTmpBook(bc.fileName);
					changeds.add(bc);
					continue;
				} else {
					oldFiles.add(
							new BookFile(new File(bc.fileName)));
				}
			}
		}
		if (changeds.size() > 0) {
			for (BookRecord b :
					changeds) {
				tbs.remove(b);
			}
		}

		Set<FileNode> bookNodes = new HashSet<>();

		List<BookFile> files = collectBookFiles(
				paths, handle);

		for (BookFile bookNode :
				files) {
			// Files already in the table are skipped, so only new files are parsed and stamped
			// with the current time as user data.
			if (oldFiles.contains(bookNode)) {
				continue;
			}

			String filename = bookNode.getAbsolutePath();
			if (filename != null) {
				addBook(filename,
						System.currentTimeMillis());
				sendPathMessage(bookNode.getName(), handle);
			}
			bookNode.setMarked(false);
		}
		// Table files the walk did not find, such as those under a path no longer configured, lose
		// their cover and their row.
		for (BookFile node :
				oldFiles) {
			if (files.contains(node)) {
				continue;
			}

			String delfile = node.getAbsolutePath();
			if (delfile != null) {
				deleteBookCover(delfile);
				listener.deleteTmpBook(delfile);
			}
			node.setMarked(false);
		}
	}

	public BookCollection(List<String> paths,
						  String fileRegex,
						  Activity activity,
						  BookDatabase listener,
						  Handler handler) {
		this.paths = Collections.unmodifiableList(new ArrayList<String>(paths));
		this.fileRegex = fileRegex;
		this.activity = activity;
		this.listener = listener;
		this.handler = handler;
	}

	/**
	 * Breadth-first walk over the queue. Missing nodes are skipped, and plain files are kept only
	 * when their names match fileRegex. Each directory reached is reported with message 1001
	 * before its children are queued.
	 */
	private List<BookFile> collectBookFiles(
			List<String> paths_, Handler handle) {
		LinkedList<FileNode> queue = new LinkedList<>();
		Set<FileNode> folders = new HashSet<>();
		List<BookFile> bookFiles = new LinkedList<>();

		for (String p :
				paths_) {
			queue.offer(new BookFile(new File(p)));
		}

		while (!queue.isEmpty()) {
			BookFile node = (BookFile) (queue.poll());
			if (!node.exists()) {
				continue;
			}

			if (!node.isDirectory()) {
				String name = node.getName();
				if (name == null || !name.matches(fileRegex)) {
					continue;
				} else {
					node.setMarked(true);
					bookFiles.add(node);
				}
				continue;
			}

			sendPathMessage(node.getPath(),
					handler);
			// Folders are visited once, and the app's own storage folder is skipped
			if (!folders.contains(node)) {
				if (!isInCacheDir(node)) {
					folders.add(node);
					for (FileNode child : node.children()) {
						queue.add((BookFile) child);
					}
				}
			}
		}
		return bookFiles;
	}

	private void deleteBookCover(String filename) {
		String f =
				AddBookFromDirsActivity.getTempCoverPath(filename);
		if (f != null) {
			File tc =
					new File(f);
			if (tc.exists()) {
				tc.delete();
			}
		}
	}

	/**
	 * A plain substring test, so any path containing the root dir string is excluded, including
	 * every folder nested below it.
	 */
	private boolean isInCacheDir(BookFile file) {
		boolean flag = false;
		String cache = StoragePaths.resolveRootDir(activity);
		if (file.getPath().contains(cache)) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Does nothing until status is done. For each pending path it gathers indexed files whose
	 * paths start with it. Each file the walk finds again is dropped from that set and its book is
	 * unindexed. The files still left in the set are then removed from booksByFile.
	 */
	private void syncBooks() {
		synchronized (pendingPaths) {
			if (!status.done) {
				return;
			}

			Set<FileNode> files = new HashSet<>();
			for (String p :
					pendingPaths) {
				final String path =
						(new BookFile(new File(p))).getAbsolutePath();
				synchronized (booksByFile) {
					for (FileNode fileNode : booksByFile.keySet()) {
						final String filePath =
								fileNode.getAbsolutePath();
						if (filePath.startsWith(path)) {
							files.add(fileNode);
						}
					}
				}
			}
			for (BookFile bookNode :
					collectBookFiles(
							pendingPaths, handler)) {
				files.remove(bookNode);
				BookInfo bookInfo = getBookInfo(bookNode);
				if (bookInfo != null) {
					removeBook(bookInfo, false);
				}
			}
			for (FileNode fileNode : files) {
				synchronized (booksByFile) {
					BookInfo b = booksByFile.remove(fileNode);
				}
			}
			pendingPaths.clear();
		}
	}

	/**
	 * Returns false when there is no listener, the file is not a book, it cannot be parsed, or
	 * addTmpBook returns a negative id. Exceptions are caught and the method returns false.
	 */
	private boolean addBook(final String bookFile,
							final long userData) {
		boolean flag = false;
		if (listener == null) {
			return false;
		}

		if (!AddBookFromDirsActivity.isBookFile(bookFile)) {
			return flag;
		}

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("filename = ").append(bookFile);
			BookRecord br =
					AddBookFromDirsActivity.parseBookInfo(bookFile, "");
			if (br == null) {
				return flag;
			}
			int height = activity.getResources().getDisplayMetrics().heightPixels;

			// The size arguments are 3*(h/5)/4 and h/5. For a 2000-pixel screen height that is 300
			// and 400, a 3:4 ratio.
			byte[] cv = AddBookFromDirsActivity.getTempBookCover(bookFile,
					br, 3 * (height / 5) / 4, height / 5);
			long ret = listener.addTmpBook(bookFile,
					br, cv, userData);
			if (ret > -1) {
				flag = true;
				// Each found book is kept by file and by its temp-table id (see getBookInfo).
				FileInfo fi = new FileInfo(bookFile);
				fi.id = ret;
				BookInfo bi = new BookInfo(fi);
				booksByFile.put(new BookFile(new File(bookFile)), bi);
				booksById.put(ret, bi);
			}
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder("File: ");
			sb.append(bookFile).append(", ").append(e.getMessage());
		}
		return flag;
	}

	/**
	 * Message 1000 carries a code in arg1: -1 after a failed scan, and 0 once syncing is done.
	 */
	private void sendProgress(int i, Handler handle) {
		if (handle != null) {
			Message msg = new Message();
			msg.what = 1000;
			msg.arg1 = i;
			handle.sendMessage(msg);
		}
	}

	/**
	 * Message 1001 carries the file or folder path string in obj.
	 */
	private void sendPathMessage(String path, Handler handle) {
		if (handle != null) {
			Message msg = new Message();
			msg.what = 1001;
			msg.obj = path;
			handle.sendMessage(msg);
		}
	}

	private void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Being synchronized and requiring NotStarted, this starts at most one scan per instance;
	 * later calls return at once.
	 */
	public synchronized void build() {
		if (activity == null
				|| listener == null) {
			return;
		}
		if (status != Status.NotStarted) {
			return;
		}
		setStatus(Status.Started);

		Thread thread = new Thread("Library.build") {
			public void run() {
				try {
					scanBooks(handler);
					setStatus(Status.Succeeded);
				} catch (Throwable t) {
					setStatus(Status.Failed);

					sendProgress(-1, handler);
				} finally {
					// The finally block runs the sync and sends 0 on success and on failure, so
					// the handler always gets 0 last, after a -1 on failure.
					synchronized (pendingPaths) {
						syncBooks();

						sendProgress(0, handler);
					}
				}
			}
		};
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
}
