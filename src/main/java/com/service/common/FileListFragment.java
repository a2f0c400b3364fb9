/*
 * Lists the contents of one folder in a detail list and an icon grid that share a single entry
 * list, drawing the folder from the local file system, from a document tree opened through the
 * storage access framework, or from pages fetched by a DriveBackupManager. The host configures the
 * fragment with setFilter and optionally setDriveService, then calls setRootPath or setDirectory;
 * loadEntries fills the shared list, and refreshAdapters sorts it with EntryComparator, redraws
 * both views and updates the count footer. Each FileEntry keeps a link to its parent, so paths,
 * saved id chains and the '..' row are all derived by walking that chain. Clicks are passed to the
 * attached activity through OnEntryOpenListener, which the host must implement. onCreate must run
 * before any setter that touches the adapters, and onCreateView must run before anything that
 * touches the views.
 */
package com.service.common;

import com.service.meetingschedule.R;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;


import app.export.FileExportUtils;

import app.db.ContactPhotoLoader;

import app.drive.DriveBackupManager;

import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import util.ErrorReporter;
import util.StringUtils;

/**
 * A fragment listing folders and files, either as a detailed list or as a grid of icons.
 * <p>
 * Activities containing this fragment MUST implement the {@link OnEntryOpenListener}
 * interface, which receives the entries the user opens.
 */
public class FileListFragment extends Fragment
{
    /*@formatter:off*/
    private static final String _ActivatedPosition = "activated_position";
    /*@formatter:on*/

    public static class FileEntry
    {
        /**
         * Display name: ".." for the parent row and "..." for the load-more placeholder. The
         * adapters show it, and the private constructor nests it under the parent's file to build
         * the path.
         */
        public String name;
        /**
         * Set only by the document constructors; entries built from a plain File keep it null, and
         * saveState then skips the id chain.
         */
        public String documentId;
        /**
         * Always lower case, and empty for directories and the parent row, so bindIcon can match
         * it against lower-case literals.
         */
        public String extension;
        public long modified;
        public long size;
        public boolean isDirectory;
        /**
         * isParent marks the '..' row and isPlaceholder marks the load-more row. The comparator,
         * the footer count and both adapters branch on these flags before they look at any other
         * field.
         */
        public boolean isParent;
        public boolean isPlaceholder;

        /**
         * Set by the private constructor for every entry, including documents and Drive items, by
         * nesting the name under the parent's file. getPath and isSameEntry therefore work on the
         * chain of names, not on a real disk location.
         */
        protected File file;
        /**
         * Non-null only for entries built from a DocumentFile or given an explicit URI.
         * getLocation and the tree-mode '..' check depend on it.
         */
        protected Uri documentUri;

        /**
         * Final, so the chain up to the top entry is fixed once the entry is built.
         */
        private final FileEntry parentEntry;

        /**
         * Writes the path under keyPrefix. When a document id exists, it also writes the ids from
         * this entry up to the top entry under keyPrefix + "_Ids", joined with '•'. For an entry
         * "c" under "b" under "a" the stored value is "c•b•a", which is the order fromIdPath reads
         * back.
         */
        public void saveState(String keyPrefix, SharedPreferences.Editor editor)
        {
            editor.putString(keyPrefix, getPath());

            // Plain file entries have no ids, so only the path is stored.
            if (StringUtils.isNullOrEmpty(documentId)) return;

            StringBuilder sb = new StringBuilder();
            sb.append(documentId);

            FileEntry parent = getParent();
            while (parent != null)
            {
                sb.append("•").append(parent.documentId);
                parent = parent.getParent();
            }

            editor.putString(keyPrefix.concat("_Ids"), sb.toString());
        }

        /**
         * Two entries match when their absolute paths are equal. Document ids and URIs are not
         * compared, so two documents with the same chain of names count as the same entry.
         */
        public boolean isSameEntry(FileEntry other)
        {
            return other != null && StringUtils.areEqual(getPath(), other.getPath());
        }

        public String getPath()
        {
            return this.file.getAbsolutePath();
        }

        public String getCanonicalPath() throws IOException
        {
            return this.file.getCanonicalPath();
        }

        /**
         * Uses the document URI when there is one and falls back to the file path. bindIcon passes
         * this value to the image loader.
         */
        public String getLocation()
        {
            return this.documentUri != null ? this.documentUri.toString() : this.file.toString();
        }

        public FileEntry getParent()
        {
            return this.parentEntry;
        }

        public String getUriString()
        {
            return this.documentUri == null ? null : this.documentUri.toString();
        }

        @Override
        public String toString()
        {
            return this.name;
        }

        // Parent folder.
        public FileEntry(FileEntry parentEntry)
        {
            // The new '..' row's parent is the folder being listed. Its getParent().getParent() is
            // therefore the folder to go up to, which is what the click listener opens.
            this("..", 0, 0, false, true, parentEntry);
        }

        // Placeholder.
        public FileEntry(FileEntry parentEntry, boolean isPlaceholder)
        {
            // The shared constructor always clears isPlaceholder, so the flag has to be set
            // afterwards.
            this("...", 0, 0, false, false, parentEntry);

            this.isPlaceholder = isPlaceholder;
        }

        // Normal folder / file.
        public FileEntry(File file, FileEntry parentEntry)
        {
            // Reads name, modification time, length and the directory flag from the File once;
            // these values are not re-read later.
            this(file.getName(), file.lastModified(), file.length(), file.isDirectory(), false, parentEntry);

            this.file = file;
        }

        // Document from a Tree URI.
        public FileEntry(DocumentFile file, FileEntry parentEntry)
        {
            this(file.getName(), file.lastModified(), file.length(), file.isDirectory(), false, parentEntry);

            // The assignment inside the call stores the URI and derives the document id from that
            // same URI.
            this.documentId = DocumentsContract.getDocumentId(this.documentUri = file.getUri());
        }

        // Document.
        public FileEntry(String documentId, String name, long modified, long size, boolean isDir, FileEntry parentEntry, Uri documentUri)
        {
            this(documentId, name, modified, size, isDir, parentEntry);

            this.documentUri = documentUri;
        }

        // Document.
        public FileEntry(String documentId, String name, long modified, long size, boolean isDir, FileEntry parentEntry)
        {
            // Document entries are never parent rows, so isParent is passed as false.
            this(name, modified, size, isDir, false, parentEntry);

            this.documentId = documentId;
        }

        private FileEntry(String name, long modified, long size, boolean isDir, boolean isParent, FileEntry parentEntry)
        {
            this.name = name;

            // The parent row and directories get no extension, so a folder named "a.pdf" never
            // picks up a file icon.
            if (isDir || isParent)
            {
                this.extension = "";
            }
            else
            {
                this.extension = FileExportUtils.getExtension(name).toLowerCase();
            }

            this.modified = modified;
            this.size = size;

            this.isDirectory = isDir;
            this.isParent = isParent;
            this.isPlaceholder = false;

            // An entry with no parent is the top of a chain, and its file is just the bare name,
            // which is a relative path.
            if (parentEntry == null)
            {
                this.file = new File(name);
                this.parentEntry = null;
            }
            else
            {
                // Child entries nest under the parent's File. For example, "b" under a top entry
                // "a" gives the path a/b.
                this.file = new File(parentEntry.file, name);
                this.parentEntry = parentEntry;
            }
        }
    }

    /*@formatter:off*/
    public interface OnEntryOpenListener
    {
        /**
         * root is the folder the opened entry belongs to, and entry is the item to open.
         */
        void onEntryOpened(FileListFragment fragment, FileEntry root, FileEntry entry);
    }

    /**
     * Stands in as the listener before onAttach and after onDetach, so clicks in those windows do
     * nothing instead of failing.
     */
    public static OnEntryOpenListener noOpListener = new OnEntryOpenListener()
    {
        public void onEntryOpened(FileListFragment fragment, FileEntry root, FileEntry entry)
        {
            // No-op.
        }
    };
    /*@formatter:on*/

    public static class EntryComparator implements Comparator<FileEntry>
    {
        /**
         * Mutable so applySort and setSortOrder can reuse one comparator instance.
         */
        protected FileListActivity.SortKey sortOrder;
        protected boolean ascending;

        public EntryComparator(FileListActivity.SortKey sortOrder, boolean ascending)
        {
            this.sortOrder = sortOrder;
            this.ascending = ascending;
        }

        /**
         * Returns -1 when only b is set and 1 when only a is set, so callers pass (rhs flag, lhs
         * flag) to move the flagged entry forward. For example, with lhs a directory and rhs a
         * file, a=false and b=true gives -1, and lhs sorts first.
         */
        private int compareDirectoryFlags(boolean a, boolean b)
        {
            if (!a && b)
            {
                return -1;
            }
            else if (a && !b)
            {
                return 1;
            }
            return 0;
        }

        /**
         * Like compareName and compareSize, this acts only when the incoming result is 0, so the
         * calls chain as tie-breakers and a decided result passes through untouched.
         */
        private int compareDate(FileEntry lhs, FileEntry rhs, int result)
        {
            if (result == 0)
            {
                result = (lhs.modified < rhs.modified ? -1 : (lhs.modified == rhs.modified ? 0 : 1));
                if (!this.ascending)
                {
                    result = -result;
                }
            }

            return result;
        }

        private int compareName(FileEntry lhs, FileEntry rhs, int result)
        {
            if (result == 0)
            {
                // Inside a name comparison, directories come before files, and case-insensitive
                // name order decides within each group.
                result = this.compareDirectoryFlags(rhs.isDirectory, lhs.isDirectory);

                if (result == 0)
                {
                    result = lhs.name.compareToIgnoreCase(rhs.name);
                }

                // The negation also flips the directory grouping, so a descending sort lists files
                // before directories.
                if (!this.ascending)
                {
                    result = -result;
                }
            }

            return result;
        }

        private int compareSize(FileEntry lhs, FileEntry rhs, int result)
        {
            if (result == 0)
            {
                // Explicit three-way comparison of the long sizes instead of subtraction. For
                // example, 10 against 20 gives -1 ascending and 1 descending.
                result = (lhs.size < rhs.size ? -1 : (lhs.size == rhs.size ? 0 : 1));
                if (!this.ascending)
                {
                    result = -result;
                }
            }

            return result;
        }

        /**
         * Placeholder checks run first so the load-more row sinks to the end in any order. The
         * parent flag is decided next, and because the compareX helpers skip a non-zero result,
         * the '..' row stays first even when the sort is descending.
         */
        public int compareEntries(FileEntry lhs, FileEntry rhs)
        {
            if (rhs.isPlaceholder) return -1;
            if (lhs.isPlaceholder) return 1;

            int result = this.compareDirectoryFlags(rhs.isParent, lhs.isParent);

            switch (this.sortOrder)
            {
                // Name order groups directories and then orders by name.
                case NOME:
                    result = this.compareName(lhs, rhs, result);
                    break;

                // Size decides first; entries with equal sizes fall back to the name rules,
                // including the directory grouping.
                case TAMANHO:
                    result = this.compareSize(lhs, rhs, result);
                    result = this.compareName(lhs, rhs, result);
                    break;

                // Modification time decides first, and ties fall back to the name rules.
                case DATA:
                    result = this.compareDate(lhs, rhs, result);
                    result = this.compareName(lhs, rhs, result);
                    break;
            }

            return result;
        }

        @Override
        public int compare(FileEntry lhs, FileEntry rhs)
        {
            return this.compareEntries(lhs, rhs);
        }
    }

    /**
     * Read in onActivityCreated; when set, the root view gets horizontal padding.
     */
    protected boolean usePadding;
    protected ListView listView;
    protected GridView gridView;

    protected boolean withMargin = true;

    /**
     * rootEntry is the topmost folder the user may reach, and the '..' row is omitted when
     * currentEntry matches it. Both fields are package-private so the host can read them.
     */
    FileEntry rootEntry;
    FileEntry currentEntry;

    private Context context;
    private TextView countText;
    private TextView emptyText = null;

    private DetailAdapter listAdapter;
    private IconAdapter gridAdapter;
    /**
     * Raw list holding FileEntry objects. initAdapters builds both adapters over this same list,
     * so each add, clear or sort shows in both views once they are notified.
     */
    private List entries;
    private EntryComparator sortComparator;

    /**
     * Kept so onSaveInstanceState can persist the checked row across recreation.
     */
    private int activatedPosition = ListView.INVALID_POSITION;
    /**
     * Records the last clicked row index for code outside this class; nothing here reads it.
     */
    int clickedPosition = ListView.INVALID_POSITION;

    /**
     * Entry to check and scroll to after the next load finishes. refreshAdapters clears it after
     * one use.
     */
    private FileEntry pendingSelection = null;

    /**
     * True only after refresh(). In Drive mode it makes the next page append to the current list
     * instead of replacing it.
     */
    private boolean forceRefresh = false;
    /**
     * Continuation token returned with the last Drive page. setDirectory and reset clear it so the
     * listing restarts.
     */
    private String nextPageToken;
    /**
     * Created in onCreate; each loader posts its work here with a 200 ms delay.
     */
    private Handler handler;
    /**
     * Stays null until setFilter gets non-zero flags. File.listFiles with a null filter returns
     * every child.
     */
    private FilenameFilter fileFilter;
    private String[] extensions;
    /**
     * Tree mode reads the folder through DocumentsContract queries instead of File, starting from
     * treeRoot.
     */
    private boolean treeMode;
    private DocumentFile treeRoot;

    /**
     * One listener is shared by the list and the grid, so both views open entries the same way.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id)
        {
            try
            {
                clickedPosition = position;

                // The position indexes the shared list directly. The list footer is added as
                // non-selectable, so it does not send clicks here.
                FileEntry entry = (FileEntry)entries.get(position);
                if (entry.isParent)
                {
                    // For the '..' row, both arguments resolve to the current folder's parent, so
                    // the host opens that parent as the new folder.
                    listener.onEntryOpened(FileListFragment.this, currentEntry.getParent(), entry.getParent().getParent());
                }
                else
                {
                    listener.onEntryOpened(FileListFragment.this, currentEntry, entry);
                }
            }
            catch (Exception ex)
            {
                ErrorReporter.handleException(ex, getActivity());
            }
        }
    };

    private OnEntryOpenListener listener = noOpListener;
    private boolean showList = true;
    private boolean showEmptyHint = true;
    /**
     * When non-null, Drive mode wins over tree mode and file mode in loadEntries and setRootPath.
     */
    private DriveBackupManager driveService = null;

    /**
     * Picks a drawable from the lower-case extension. It returns true only in the branch that
     * hands the image to the loader, and the adapters use that result to decide whether to reset
     * the view in the loader.
     */
    private static boolean bindIcon(ItemHolder holder, FileEntry entry, ContactPhotoLoader imageDownloader, boolean showThumbnails)
    {
        if (entry.extension.equals("xls") || entry.extension.equals("xlsx"))
        {
            holder.icon.setImageResource(R.drawable.ic_file_excel);
        }
        else if (entry.extension.equals("pdf"))
        {
            holder.icon.setImageResource(R.drawable.ic_file_pdf);
        }
        else if (entry.extension.equals("kml"))
        {
            holder.icon.setImageResource(R.drawable.ic_file_kml);
        }
        else if (entry.extension.equals("png") || entry.extension.equals("bmp") ||
            entry.extension.equals("jpeg") || entry.extension.equals("jpg") ||
            entry.extension.equals("gif") || entry.extension.equals("webp"))
        {
            if (showThumbnails || imageDownloader == null)
            {
                holder.icon.setImageResource(R.drawable.ic_file_image);
            }
            else
            {
                imageDownloader.displayImage(entry.getLocation(), holder.icon, R.drawable.ic_file_image);
                return true;
            }
        }
        else if (entry.extension.equals("dat"))
        {
            holder.icon.setImageResource(R.drawable.ic_file_dat);
        }
        else
        {
            holder.icon.setImageResource(R.drawable.ic_file);
        }

        return false;
    }

    /**
     * Counts only real items: the leading '..' row and the trailing placeholder are subtracted.
     * For example, five entries with both special rows give 3, which leaves the count hidden,
     * because it only appears above 3.
     */
    private void updateFooter()
    {
        if (this.countText != null)
        {
            int visibility = View.INVISIBLE;

            if (this.entries != null)
            {
                int count = this.entries.size();
                if (!this.entries.isEmpty())
                {
                    if (((FileEntry)this.entries.get(0)).isParent)
                    {
                        --count;
                    }
                    if (((FileEntry)this.entries.get(this.entries.size() - 1)).isPlaceholder)
                    {
                        --count;
                    }
                }

                if (count > 3)
                {
                    this.countText.setText(this.context.getResources().getString(R.string.file_count, count));
                    visibility = View.VISIBLE;
                }
            }

            this.countText.setVisibility(visibility);
        }
    }

    /**
     * Stores the new key and direction, then re-sorts through the adapters, which also notifies
     * the views. It returns the direction so toggleSort can report it.
     */
    private boolean applySort(FileListActivity.SortKey sortKey, boolean ascending)
    {
        this.sortComparator.sortOrder = sortKey;
        this.sortComparator.ascending = ascending;

        this.listAdapter.sort(this.sortComparator);
        this.gridAdapter.sort(this.sortComparator);

        return ascending;
    }

    /**
     * Chooses the source by mode: Drive when a service is set, then tree mode, then the plain file
     * system. Tree and file listings run in a 200 ms delayed task on the handler, and any
     * exception is routed to ErrorReporter instead of escaping.
     */
    private void loadEntries()
    {
        try
        {
            if (this.driveService != null)
            {
                // On a fresh Drive load, the old listing is cleared only if no page has arrived
                // within 200 ms, so a fast response replaces the list without an empty flash.
                if (!this.forceRefresh)
                {
                    this.handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            FileListFragment.this.entries.clear();
                            updateFooter();
                            FileListFragment.this.listAdapter.notifyDataSetChanged();
                            FileListFragment.this.gridAdapter.notifyDataSetChanged();
                        }
                    }, 200);
                }

                Context context = getContext();
                // With no current folder or no network, nothing is requested, and the list keeps
                // whatever it holds until the delayed clear runs.
                if (this.currentEntry != null && CommonHelper.isNetworkAvailable(context, true))
                {
                    // Passes the token saved from the previous page; setDirectory and reset make
                    // it null.
                    this.driveService.getFolderPage(this.currentEntry, this.currentEntry.documentId, this.nextPageToken, true).addOnSuccessListener(new OnSuccessListener()
                    {
                        @Override
                        public void onSuccess(Object value)
                        {
                            handlePage((DriveBackupManager.FilePage)value);
                        }

                        public void handlePage(DriveBackupManager.FilePage filePage)
                        {
                            // A refresh keeps the rows already shown and drops only the last one
                            // before the new page is appended.
                            if (FileListFragment.this.forceRefresh)
                            {
                                FileListFragment.this.entries.remove(FileListFragment.this.entries.size() - 1);
                            }
                            else
                            {
                                // Cancels the pending delayed clear so it cannot wipe the page
                                // that just arrived. Passing null removes every callback queued on
                                // this handler.
                                FileListFragment.this.handler.removeCallbacksAndMessages(null);
                                FileListFragment.this.entries.clear();
                            }

                            // Saved so the next refresh() continues from this point.
                            FileListFragment.this.nextPageToken = filePage.nextPageToken;
                            FileListFragment.this.entries.addAll(filePage.files);

                            refreshAdapters();
                        }
                    }).addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(Exception ex)
                        {
                            FileListFragment.this.driveService.handleAuthException(ex, 1020);

                            // Offer a way back to the parent folder if nothing could be loaded.
                            if (FileListFragment.this.entries.isEmpty())
                            {
                                FileListFragment.this.entries.add(new FileEntry(FileListFragment.this.currentEntry));
                                refreshAdapters();
                            }
                        }
                    });
                }
            }
            else if (this.treeMode)
            {
                // Runs the query in the delayed task so the caller returns first; the query itself
                // runs inside this task.
                this.handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            FileListFragment.this.entries.clear();

                            if (FileListFragment.this.currentEntry != null)
                            {
                                // Add a .. entry.
                                if (!FileListFragment.this.currentEntry.documentUri.equals(FileListFragment.this.rootEntry.documentUri))
                                {
                                    FileListFragment.this.entries.add(new FileEntry(FileListFragment.this.currentEntry));
                                }

                                Calendar.getInstance().getTimeInMillis();

                                // query for all document URIs in the folder
                                Cursor cursor = null;
                                try
                                {
                                    final String[] columns = new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                        DocumentsContract.Document.COLUMN_LAST_MODIFIED, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE};

                                    // Builds the children URI from the current entry's URI and
                                    // document id, as DocumentsContract requires for tree access.
                                    Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(FileListFragment.this.currentEntry.documentUri,
                                        FileListFragment.this.currentEntry.documentId);

                                    cursor = FileListFragment.this.context.getContentResolver().query(childrenUri, columns, null, null, null);

                                    // moveToFirst returns false for an empty folder, which leaves
                                    // only the '..' row, if any.
                                    if (cursor != null && cursor.moveToFirst())
                                    {
                                        int nameIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                                        int dateIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
                                        int sizeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE);
                                        int mimeTypeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
                                        int idIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);

                                        do
                                        {
                                            String name = cursor.getString(nameIndex);
                                            // Rows without a display name are skipped.
                                            if (name != null)
                                            {
                                                boolean isDir = DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(mimeTypeIndex));
                                                // Directories are always listed so the user can
                                                // navigate into them; files must match one of the
                                                // filter suffixes.
                                                if (isDir || FileListFragment.this.matchesFilter(name))
                                                {
                                                    String docId = cursor.getString(idIndex);
                                                    // Each child URI is built against the current
                                                    // folder's URI, so later queries on that child keep
                                                    // tree access.
                                                    FileListFragment.this.entries.add(new FileEntry(docId, name, cursor.getLong(dateIndex), cursor.getLong(sizeIndex),
                                                        isDir, FileListFragment.this.currentEntry,
                                                        DocumentsContract.buildDocumentUriUsingTree(FileListFragment.this.currentEntry.documentUri, docId)));
                                                }
                                            }
                                        }
                                        while (cursor.moveToNext());
                                    }
                                }
                                catch (Exception ex)
                                {
                                    // A failed query is only logged. The rows added before the
                                    // failure are still sorted and shown below.
                                    ErrorReporter.logException(ex, FileListFragment.this.context);
                                }
                                finally
                                {
                                    FileExportUtils.closeCursor(cursor);
                                }

                                Calendar.getInstance().getTimeInMillis();
                            }

                            refreshAdapters();
                        }
                        catch (Exception ex)
                        {
                            ErrorReporter.handleException(ex, FileListFragment.this.getActivity());
                        }
                    }
                }, 200);
            }
            else
            {
                // File-system mode, also delayed by 200 ms on the handler.
                this.handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            FileListFragment.this.entries.clear();

                            if (FileListFragment.this.currentEntry != null)
                            {
                                // Add a .. entry.
                                if (!FileListFragment.this.currentEntry.getCanonicalPath().equals(FileListFragment.this.rootEntry.getCanonicalPath()))
                                {
                                    FileListFragment.this.entries.add(new FileEntry(FileListFragment.this.currentEntry));
                                }

                                // listFiles returns null when the folder can't be read, which
                                // leaves the list with at most the '..' row.
                                File[] files = (FileListFragment.this.currentEntry.file.listFiles(FileListFragment.this.fileFilter));
                                if (files != null)
                                {
                                    for (File file : files)
                                    {
                                        FileListFragment.this.entries.add(new FileEntry(file, FileListFragment.this.currentEntry));
                                    }
                                }
                            }

                            refreshAdapters();
                        }
                        catch (Exception ex)
                        {
                            ErrorReporter.handleException(ex, FileListFragment.this.getActivity());
                        }
                    }
                }, 200);
            }
        }
        catch (Exception ex)
        {
            ErrorReporter.handleException(ex, this.getActivity());
        }
    }

    /**
     * Builds the entry chain recursively from the node up to the node with no parent, so the
     * result has every ancestor linked.
     */
    public static FileEntry fromTreeNode(DocumentFile node)
    {
        if (node == null) return null;

        return new FileEntry(node, fromTreeNode(node.getParentFile()));
    }

    /**
     * Same recursion for plain files: "/a/b" becomes b under a under the file-system root.
     */
    private static FileEntry fromFile(File file)
    {
        if (file == null) return null;

        return new FileEntry(file, fromFile(file.getParentFile()));
    }

    /**
     * Pairs each folder, walking upward, with the next id, and stops when the file or the ids run
     * out. With "/a/b" and ids {"idB","idA"}, this gives b (idB) under a (idA), and a has no
     * parent. Every entry is marked as a directory with zero size and time.
     */
    private static FileEntry fromPathSegments(File file, String[] ids, int index)
    {
        if (file == null || index >= ids.length) return null;

        return new FileEntry(ids[index], file.getName(), 0, 0, true, fromPathSegments(file.getParentFile(), ids, index + 1));
    }

    public static FileEntry fromPath(String path)
    {
        File file = new File(path);

        return fromFile(file);
    }

    public static FileEntry fromIdPath(String path, String idPath)
    {
        File file = new File(path);

        // Splits the '•'-joined format that saveState writes, in the same child-first order.
        String[] ids = idPath.split("•");

        return fromPathSegments(file, ids, 0);
    }

    /**
     * Both adapters receive the same list object, which is why a single clear or add updates both
     * views.
     */
    private void initAdapters()
    {
        this.entries = new ArrayList<FileEntry>();

        this.listAdapter = new DetailAdapter(this.getActivity(), R.layout.file_list_item, this.entries);
        this.gridAdapter = new IconAdapter(this.getActivity(), R.layout.file_grid_item, this.entries);

        // Default order is by name, ascending, until toggleSort or setSortOrder changes it.
        this.sortComparator = new EntryComparator(FileListActivity.SortKey.NOME, true);
    }

    /**
     * Case-insensitive suffix test against the suffixes chosen in setFilter; tree mode uses it for
     * files only.
     */
    private boolean matchesFilter(String filename)
    {
        for (String extension : this.extensions)
        {
            if (filename.toLowerCase().endsWith(extension))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Sorts and redraws both views, updates the count footer, then applies any pending selection.
     */
    private void refreshAdapters()
    {
        this.listAdapter.sort(this.sortComparator);
        this.gridAdapter.sort(this.sortComparator);

        this.listAdapter.notifyDataSetChanged();
        this.gridAdapter.notifyDataSetChanged();

        this.updateFooter();

        if (this.pendingSelection != null)
        {
            // Finds the index of the first entry with the same path as the pending selection. If
            // none matches, position ends equal to the number of entries.
            int position = 0;
            for (Object item : this.entries)
            {
                if (((FileEntry)item).isSameEntry(this.pendingSelection))
                {
                    break;
                }

                ++position;
            }

            this.setActivatedPosition(position);
            this.scrollToPosition(position);

            this.pendingSelection = null;
        }
    }

    /**
     * Walks up from entry until it reaches the child whose parent is root, so the row to check is
     * the one visible inside root. For example, with root /a and entry /a/b/c, the pending
     * selection becomes /a/b. Returns false when entry equals root or no ancestor sits directly
     * under root.
     */
    public boolean selectEntry(FileEntry root, FileEntry entry)
    {
        this.pendingSelection = null;

        if (!root.isSameEntry(entry))
        {
            this.pendingSelection = entry;

            while (this.pendingSelection != null && !root.isSameEntry(this.pendingSelection.getParent()))
            {
                this.pendingSelection = this.pendingSelection.getParent();
            }
        }

        return this.pendingSelection != null;
    }

    /**
     * Scrolls both views so they stay aligned when the user switches between them.
     */
    public void scrollToPosition(int position)
    {
        this.gridView.setSelection(position);
        this.listView.setSelection(position);
    }

    /**
     * Only updates the comparator; the new order takes effect at the next refreshAdapters.
     */
    public void setSortOrder(FileListActivity.SortKey sortOrder, boolean ascending)
    {
        this.sortComparator.sortOrder = sortOrder;
        this.sortComparator.ascending = ascending;
    }

    /**
     * Before onCreateView there is no text view yet; the value is stored and applied when the view
     * is created.
     */
    public void setEmptyHintShown(boolean value)
    {
        this.showEmptyHint = value;

        if (this.emptyText != null)
        {
            this.emptyText.setText(value ? this.context.getString(R.string.empty_folder) : "");
        }
    }

    /**
     * Only the visible view gets the empty text as its empty view, so the hidden view can't change
     * its visibility.
     */
    public void setShowList(boolean value)
    {
        this.showList = value;

        if (value)
        {
            this.listView.setEmptyView(this.emptyText);
            this.gridView.setEmptyView(null);

            this.listView.setVisibility(View.VISIBLE);
            this.gridView.setVisibility(View.INVISIBLE);
        }
        else
        {
            this.listView.setEmptyView(null);
            this.gridView.setEmptyView(this.emptyText);

            this.listView.setVisibility(View.INVISIBLE);
            this.gridView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Nothing is stored when no row is checked.
        if (this.activatedPosition != ListView.INVALID_POSITION)
        {
            // Serialize and persist the activated item position.
            outState.putInt(_ActivatedPosition, this.activatedPosition);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null && savedInstanceState.containsKey(_ActivatedPosition))
        {
            // Views exist by now, so the saved row can be checked again.
            this.setActivatedPosition(savedInstanceState.getInt(_ActivatedPosition));
        }
    }

    /**
     * With no current folder, every loader shows an empty list, and the Drive loader skips the
     * request.
     */
    public void reset()
    {
        this.currentEntry = null;
        this.nextPageToken = null;

        this.clearSelection();

        this.forceRefresh = false;
        this.loadEntries();
    }

    /**
     * Keeps the current root and starts a fresh listing at entry; any paging token is discarded.
     */
    public void setDirectory(FileEntry entry)
    {
        this.currentEntry = entry;
        this.nextPageToken = null;

        this.forceRefresh = false;
        this.loadEntries();
    }

    public void setDirectoryWithRoot(FileEntry entry, FileEntry rootEntry)
    {
        this.rootEntry = rootEntry;

        this.setDirectory(entry);
    }

    /**
     * Uses the same entry as the folder and the root, so no '..' row appears.
     */
    public void setRootDirectory(FileEntry entry)
    {
        this.setDirectoryWithRoot(entry, entry);
    }

    /**
     * Mode must already be set through setDriveService or setFilter, because this reads
     * driveService, treeMode and treeRoot to pick the kind of root.
     */
    public void setRootPath(String path)
    {
        this.clearSelection();

        if (this.driveService != null)
        {
            this.driveService.checkAccountAccess(path);

            // A Drive root is a plain entry with document id "root" and name "Drive", without a
            // URI.
            FileEntry rootEntry = new FileEntry("root", "Drive", 0, 0, true, null);
            this.setDirectoryWithRoot(rootEntry, rootEntry);
        }
        else if (this.treeMode)
        {
            // In tree mode the path argument is ignored, and the root is the DocumentFile given to
            // setFilter.
            FileEntry rootEntry = fromTreeNode(this.treeRoot);
            this.setDirectoryWithRoot(rootEntry, rootEntry);
        }
        else
        {
            FileEntry rootEntry = fromPath(path);
            this.setDirectoryWithRoot(rootEntry, rootEntry);
        }
    }

    /**
     * Sets thumbnail options on both adapters and the mode, then turns flag bits into filename
     * suffixes. For example, flags 0x0C selects ".xls" and ".pdf", and bit 2 adds the six image
     * suffixes.
     */
    public void setFilter(int flags, ContactPhotoLoader imageDownloader, boolean showThumbnails, boolean treeMode, DocumentFile treeRoot)
    {
        this.listAdapter.thumbnailLoader = imageDownloader;
        this.listAdapter.showThumbnails = showThumbnails;

        this.gridAdapter.thumbnailLoader = imageDownloader;
        this.gridAdapter.showThumbnails = showThumbnails;

        this.treeMode = treeMode;
        this.treeRoot = treeRoot;

        List<String> extensions = new ArrayList<String>();
        // A value of -1 yields the single suffix "." instead of reading any bits.
        if (flags == -1)
        {
            extensions.add(".");
        }
        else
        {
            if ((flags & 4) == 4)
            {
                extensions.add(".xls");
            }

            if ((flags & 0x40) == 0x40)
            {
                extensions.add(".xlsx");
            }

            if ((flags & 8) == 8)
            {
                extensions.add(".pdf");
            }

            if ((flags & 0x10) == 0x10)
            {
                extensions.add(".kml");
            }

            if ((flags & 0x80) == 0x80)
            {
                extensions.add(".xml");
            }

            if ((flags & 2) == 2)
            {
                extensions.add(".png");
                extensions.add(".bmp");
                extensions.add(".jpeg");
                extensions.add(".jpg");
                extensions.add(".gif");
                extensions.add(".webp");
            }

            if ((flags & 0x20) == 0x20)
            {
                extensions.add(".dat");
            }

            if ((flags & 0x100) == 0x100)
            {
                extensions.add(".epub");
            }

            if ((flags & 0x200) == 0x200)
            {
                extensions.add(".jwpub");
            }
        }

        // Flags of 0 leave the suffixes and file filter from earlier calls unchanged.
        if (flags != 0)
        {
            this.extensions = extensions.toArray(new String[0]);

            this.fileFilter = new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String filename)
                {
                    File file = new File(dir, filename);
                    // Directories pass the filter regardless of their name so the user can still
                    // open them.
                    if (file.isDirectory())
                    {
                        return true;
                    }

                    for (String ext : FileListFragment.this.extensions)
                    {
                        if (filename.toLowerCase().endsWith(ext))
                        {
                            return true;
                        }
                    }

                    return false;
                }
            };
        }
    }

    /**
     * Choosing the active key again reverses the direction, while any other key starts ascending.
     * For example, NOME ascending toggled with NOME becomes descending and returns false.
     */
    public boolean toggleSort(FileListActivity.SortKey sortKey)
    {
        if (this.sortComparator.sortOrder == sortKey)
        {
            return this.applySort(sortKey, !this.sortComparator.ascending);
        }
        else
        {
            return this.applySort(sortKey, true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (this.usePadding)
        {
            // The margin dimension applies only when withMargin is set; otherwise the padding is
            // zero.
            int padding = this.withMargin ? (int)this.getResources().getDimension(R.dimen.list_horizontal_margin) : 0;

            View view = this.getView();
            if (view != null)
            {
                view.setPadding(padding, 0, padding, 0);
            }
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Fails fast when attached to an activity without the callback, so misuse shows at attach
        // time rather than on the first click.
        if (!(activity instanceof OnEntryOpenListener))
        {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        this.listener = (OnEntryOpenListener)activity;
    }

    /**
     * Null checks allow this to run from setRootPath before onCreateView has created the views.
     */
    public void clearSelection()
    {
        if (this.listView != null)
        {
            this.listView.clearChoices();
        }
        if (this.gridView != null)
        {
            this.gridView.clearChoices();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get the context.
        this.context = this.getContext();

        // Initialize the adapters.
        this.initAdapters();

        // Created on the thread that runs onCreate, where loadEntries posts its delayed work.
        this.handler = new Handler();
    }

    /**
     * Marks the next Drive page to be appended, then reloads; the file and tree modes rebuild the
     * whole list.
     */
    public void refresh()
    {
        this.forceRefresh = true;
        this.loadEntries();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_file_list, container, false);

        // Attach the adapter to the list view.
        this.listView = rootView.findViewById(android.R.id.list);
        this.listView.setFastScrollEnabled(true);
        this.listView.setAdapter(this.listAdapter);
        this.listView.setOnItemClickListener(this.itemClickListener);

        // The footer holds the item count and exists only in the list; the grid has no counter.
        View footer = inflater.inflate(R.layout.file_list_footer, null);
        this.countText = footer.findViewById(R.id.file_count);

        // Passing false makes the footer non-selectable, so clicking it doesn't call the item
        // listener.
        this.listView.addFooterView(footer, null, false);

        // Attach the adapter to the grid view.
        this.gridView = rootView.findViewById(R.id.grid);
        this.gridView.setAdapter(this.gridAdapter);
        this.gridView.setFastScrollEnabled(true);
        this.gridView.setOnItemClickListener(this.itemClickListener);
        this.gridView.setVisibility(View.VISIBLE);

        this.emptyText = rootView.findViewById(android.R.id.empty);
        // Applies a hint value that was set before the view existed.
        this.emptyText.setText(showEmptyHint ? this.context.getString(R.string.empty_folder) : "");
        // Only the view chosen by showList is shown; the other stays hidden.
        this.setShowList(this.showList);

        return rootView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Drops the reference to the activity; later clicks go to the no-op listener.
        this.listener = noOpListener;
    }

    public boolean isShowList()
    {
        return this.showList;
    }

    /**
     * Single choice lets setActivatedPosition show a checked row; none disables checking in both
     * views.
     */
    public void setChoiceMode(boolean activateOnItemClick)
    {
        this.listView.setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
        this.gridView.setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Stored first so it is saved even when a view is too short to check the row.
     */
    public void setActivatedPosition(int position)
    {
        this.activatedPosition = position;

        if (this.activatedPosition != ListView.INVALID_POSITION)
        {
            // Each view is checked against its own count. The list's count includes its footer, so
            // the two counts can differ.
            if (this.activatedPosition < this.listView.getCount())
            {
                this.listView.setItemChecked(this.activatedPosition, true);
            }

            if (this.activatedPosition < this.gridView.getCount())
            {
                this.gridView.setItemChecked(this.activatedPosition, true);
            }
        }
    }

    public void setDriveService(DriveBackupManager driveService)
    {
        this.driveService = driveService;
    }

    /**
     * View holder cached in each row's tag so recycled rows skip findViewById. The grid fills only
     * icon and title.
     */
    private static class ItemHolder
    {
        ImageView icon;
        TextView title;
        TextView subtitle;
        TextView dateText;
        TextView sizeText;
    }

    /**
     * Grid adapter: one icon and one title per entry.
     */
    private static class IconAdapter extends ArrayAdapter
    {
        private final int layoutRes;
        private final Context context;
        protected ContactPhotoLoader thumbnailLoader;
        protected boolean showThumbnails;

        public IconAdapter(Context context, int layoutRes, List entries)
        {
            super(context, layoutRes, entries);

            this.layoutRes = layoutRes;
            this.context = context;
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent)
        {
            ItemHolder holder;

            // Inflates only when no recycled row is offered; otherwise it reuses the holder from
            // the tag.
            if (rowView == null)
            {
                rowView = ((Activity)this.context).getLayoutInflater().inflate(this.layoutRes, parent, false);

                // configure view holder
                holder = new ItemHolder();

                holder.icon = rowView.findViewById(R.id.icon);
                holder.title = rowView.findViewById(R.id.title);

                rowView.setTag(holder);
            }
            else
            {
                holder = (ItemHolder)rowView.getTag();
            }

            boolean requestInfo = false;

            // Get FileEntry.
            FileListFragment.FileEntry entry = (FileListFragment.FileEntry)this.getItem(position);
            if (entry != null)
            {
                // The parent row gets its label in parentheses, the placeholder shows the
                // load-more text, directories show their name, and files show their name without
                // the extension.
                if (entry.isParent)
                {
                    holder.title.setText("(" + this.context.getString(R.string.parent_folder) + ")");
                    holder.icon.setImageResource(R.drawable.ic_folder_up);
                }
                else if (entry.isPlaceholder)
                {
                    holder.title.setText(this.context.getString(R.string.load_more));
                    holder.icon.setImageResource(R.drawable.ic_more);
                }
                else if (entry.isDirectory)
                {
                    holder.title.setText(entry.name);
                    holder.icon.setImageResource(R.drawable.ic_folder);
                }
                else
                {
                    holder.title.setText(FileExportUtils.removeExtension(entry.name));

                    requestInfo = FileListFragment.bindIcon(holder, entry, this.thumbnailLoader, this.showThumbnails);
                }

                // Reset the view's image in the loader when no thumbnail was requested for this entry.
                if (!this.showThumbnails && this.thumbnailLoader != null && !requestInfo)
                {
                    this.thumbnailLoader.resetImage(null, holder.icon);
                }
            }

            return rowView;
        }
    }

    /**
     * List adapter: title, subtitle, date and size per entry, with the formats read once from the
     * context.
     */
    private static class DetailAdapter extends ArrayAdapter
    {
        private final int layoutRes;
        private final Context context;
        private final DateFormat dateFormat;
        private final DateFormat timeFormat;
        protected ContactPhotoLoader thumbnailLoader;
        protected boolean showThumbnails;

        public DetailAdapter(Context context, int layoutRes, List entries)
        {
            super(context, layoutRes, entries);

            this.layoutRes = layoutRes;
            this.context = context;
            // The date format comes from the app's DateUtils, and the time format follows the
            // device's 12/24-hour setting.
            this.dateFormat = DateUtils.getDateFormat(context);
            this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent)
        {
            ItemHolder holder;

            if (rowView == null)
            {
                rowView = ((Activity)this.context).getLayoutInflater().inflate(this.layoutRes, parent, false);

                // configure view holder
                holder = new ItemHolder();

                holder.icon = rowView.findViewById(R.id.icon);
                holder.title = rowView.findViewById(R.id.title);
                holder.subtitle = rowView.findViewById(android.R.id.text1);
                holder.dateText = rowView.findViewById(R.id.date);
                holder.sizeText = rowView.findViewById(R.id.size);

                rowView.setTag(holder);
            }
            else
            {
                holder = (ItemHolder)rowView.getTag();
            }

            boolean requestInfo = false;

            // fill data
            FileListFragment.FileEntry entry = (FileListFragment.FileEntry)this.getItem(position);
            if (entry != null)
            {
                if (entry.isParent)
                {
                    // Non-file rows hide the date and size with GONE, because a recycled file row
                    // may have left them visible; the file branch sets them visible again.
                    holder.title.setText("");
                    holder.subtitle.setText(entry.name);
                    holder.dateText.setText("");
                    holder.dateText.setVisibility(View.GONE);
                    holder.sizeText.setText("");
                    holder.sizeText.setVisibility(View.GONE);
                    holder.icon.setImageResource(R.drawable.ic_folder_up);
                }
                else if (entry.isPlaceholder)
                {
                    holder.title.setText("");
                    holder.subtitle.setText(this.context.getString(R.string.load_more));
                    holder.dateText.setText("");
                    holder.dateText.setVisibility(View.GONE);
                    holder.sizeText.setText("");
                    holder.sizeText.setVisibility(View.GONE);
                    holder.icon.setImageResource(R.drawable.ic_more);
                }
                else if (entry.isDirectory)
                {
                    holder.title.setText("");
                    holder.subtitle.setText(entry.name);
                    holder.dateText.setText("");
                    holder.dateText.setVisibility(View.GONE);
                    holder.sizeText.setText("");
                    holder.sizeText.setVisibility(View.GONE);
                    holder.icon.setImageResource(R.drawable.ic_folder);
                }
                else
                {
                    holder.title.setText(entry.name);
                    holder.subtitle.setText("");

                    // Converts the stored millisecond time to a Date for both formatters; the row
                    // shows the date, a bullet, then the time.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(entry.modified);
                    Date date = calendar.getTime();

                    holder.dateText.setText(this.dateFormat.format(date) + "  •  " + this.timeFormat.format(date));
                    holder.dateText.setVisibility(View.VISIBLE);

                    // The byte count is formatted by FileExportUtils for display.
                    holder.sizeText.setText(FileExportUtils.formatFileSize(entry.size, true));
                    holder.sizeText.setVisibility(View.VISIBLE);

                    requestInfo = FileListFragment.bindIcon(holder, entry, this.thumbnailLoader, this.showThumbnails);
                }

                // Reset the view's image in the loader when no thumbnail was requested for this entry.
                if (!this.showThumbnails && this.thumbnailLoader != null && !requestInfo)
                {
                    this.thumbnailLoader.resetImage(null, holder.icon);
                }
            }

            return rowView;
        }
    }
}
