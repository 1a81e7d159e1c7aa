/*
 * Lists the contents of one folder as rows and lets the user browse, open, pick, resume, zip,
 * delete, send or export entries. The intent's "mode_key" extra chooses the start folder in
 * onCreate, and it also decides what a tap does: resume a single or multi line project, pick a
 * corporate logo image, return a firmware or FPGA file to the caller, or browse and open files.
 * fill scans currentDir, builds Item rows (folders first, then files) and hands them to
 * FileArrayAdapter, which draws each row from its icon name. A long press builds a popup from the
 * row's enable flags and hands zip, delete and delete-profile work to CloseProjectDialogNew.
 * Export is a three-step chain: the document picker is launched, onActivityResult stores the
 * chosen URI and sets a flag, and onResume builds the export dialog from zipSourcePath and that
 * URI.
 */
package se.fenronia.vp.ViewPoint;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.sql.Date;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import se.fenronia.vp.ViewPoint.newEngine.CloseProjectDialogNew;
import se.fenronia.vp.ViewPoint.newEngine.MeasurementFunctions;
import se.fenronia.vp.ViewPoint.newEngine.RadargramActivity;

/**
 * Also an AsyncTaskListener, so a finished background task reloads the listing through
 * updateResult.
 */
public class FilesActivity extends ListActivity implements AsyncTaskListener {
    private static final String STORAGE_TAG = "STORAGE_TAG";

    /**
     * The folder being shown; fill reads it, and the open and send helpers resolve a row's name
     * against it.
     */
    private File currentDir;
    /**
     * Replaced on every fill, so a position from a click or long press always indexes the newest
     * row list.
     */
    private FileArrayAdapter adapter;
    private PopupMenu pop;
    private CloseProjectDialogNew aCloseController;
    /**
     * True only in the two resume modes; it hides plain files and the ".." row in fill.
     */
    public boolean resumeMode = false;
    public String mode = "";

    /**
     * Request code for the create-document picker, checked in onActivityResult.
     */
    private static final int CREATE_CODE = 40;
    /**
     * Path of the file waiting to be exported; set when the picker is launched and read in
     * onResume. While it is non-null, onResume leaves the progress dialog open.
     */
    private String zipSourcePath = null;
    /**
     * Document URI picked by the user, kept from onActivityResult until onResume uses it.
     */
    Uri exportUri;
    ActionBar actionBar;
    /**
     * Name of the folder last entered, sent as the project name by onFileClick; it stays empty
     * until the user enters a folder.
     */
    String currentDirectory = "";
    /**
     * Set by onActivityResult and cleared by onResume once the export dialog has been built.
     */
    boolean exportFileOnResume = false;

    ProgressBarDialog progressBarDialog;
    Boolean autoRefresh = true;

    /**
     * Opens the system create-document picker with zipName as the suggested title and any MIME
     * type. The result arrives later in onActivityResult, so the source path is saved in a field
     * for onResume to read.
     */
    private void exportZipFileOutsideAppSpecificFolder(String exportSourcePath, String zipName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.putExtra("MEDDELANDE", "hej");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, zipName);
        startActivityForResult(intent, CREATE_CODE);
        // Saved after the launch, but the picker result is only handled after this method returns,
        // so the value is in place by then.
        zipSourcePath = exportSourcePath;
        Log.d(STORAGE_TAG,"Export source: " + zipSourcePath);

    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        Log.d(STORAGE_TAG,"onActivityResult");

        // The result data contains a URI for the document the user created.

        if (requestCode == CREATE_CODE && resultCode == RESULT_OK) {
            Log.d(STORAGE_TAG,"createpath: " + zipSourcePath);

            // A null result carries no URI, so the flag stays false and nothing is exported.
            if (resultData != null) {
                // The export itself is started in onResume
                exportFileOnResume = true;
                exportUri = resultData.getData();
            }
        }
    }

    /**
     * Copies the file at zipSourcePath to the given URI off the main thread, then closes the
     * progress dialog and clears the pending path.
     */
    private void writeRemoteFileFromSeparateThread(final Uri uri, final String data) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                writeRemoteFile(uri,zipSourcePath);
                // Reached after success and failure alike, because writeRemoteFile catches every
                // exception itself.
                progressBarDialog.close();
                // Clearing the path tells later onResume calls that no export is pending.
                zipSourcePath = null;
            }
        });

        thread.start();
    }

    /**
     * Opens the target document for writing through the content resolver and copies the source
     * file into it in 1024-byte chunks. try-with-resources closes the stream and the descriptor
     * even on error. Any exception is printed and swallowed, so the caller cannot tell whether the
     * copy worked.
     */
    private void writeRemoteFile(Uri uri, String sourceZipPath) {
        try {
            try (ParcelFileDescriptor parcel = getContentResolver().openFileDescriptor(uri, "w");
                 FileOutputStream fileOutputStream =
                         new FileOutputStream(parcel.getFileDescriptor())) {

                int bytes;
                File file = new File(sourceZipPath);
                byte[] b = new byte[1024];

                try (FileInputStream inputStream1 = new FileInputStream(file)) {
                    // read returns -1 at end of file, which ends the loop.
                    while ((bytes = inputStream1.read(b)) > 0) {
                        fileOutputStream.write(b,0, bytes);
                    }
                }
            }

            Log.d(STORAGE_TAG,"export is done: " + zipSourcePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateResult(String result) {
        refresh();
    }

    /**
     * Returns the display text for a row name. Index 3 is Chinese, and there only the exact folder
     * names below are replaced. Any other name, or any other language index, is returned
     * unchanged. Only the shown text changes: Item.name, paths and clicks keep the stored name.
     */
    private String interceptFileTranslation(String name, int userLanguageIndex) {
        // 3 - Chinese

        if(userLanguageIndex == 3) {

            if (Objects.equals(name, "Single Line Projects")) name = "单测线项目";
            else if (Objects.equals(name, "Multi Line Projects")) name = "多测线项目";
            else if (Objects.equals(name, "Non Save Mode")) name = "没有保存模式";
            else if (Objects.equals(name, "Example Data")) name = "示例数据";
            else if (Objects.equals(name, "Export")) name = "导出";
            else if (Objects.equals(name, "OperatorScreenShots")) name = "操作者截屏";
            else if (Objects.equals(name, "AutoScreenShots")) name = "自动截屏";
            else if (Objects.equals(name, "ViewPoint Data")) name = "软件数据";
            else if (Objects.equals(name, "Firmware")) name = "固件";
            else if (Objects.equals(name, "Custom Markers")) name = "自定义标记";

        }
        return name;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras mode stays "", which the switch treats as plain browsing.
            mode = extras.getString("mode_key", "");
        }

        // Created before any listener is wired, because the click handlers call show on it.
        progressBarDialog = new ProgressBarDialog(this);

        // Extras without "mode_key" give "", the default mode. Only the two resume modes set
        // resumeMode; the others keep it false.
        switch (mode) {
            case "sl_resume_mode":
                // The folder path comes from a format string resource filled with the data folder
                // path.
                currentDir = new File(String.format(getString(R.string.file_activity_sl_path), MainActivity.dataFolderPath));
                resumeMode = true;
                break;
            case "ml_resume_mode":
                currentDir = new File(String.format(getString(R.string.file_activity_ml_path), MainActivity.dataFolderPath));
                resumeMode = true;
                break;
            case "corporate_logo_mode":
                // The logo folder is built from the parent of the data folder, not from the data
                // folder.
                currentDir = new File(String.format(getString(R.string.file_activity_corporate_logo_path), MainActivity.parentToDataFolderPath));
                break;
            case "upgrade_fw_fpga_mode":
                // Firmware and FPGA selection starts one level above the data folder.
                currentDir = new File(MainActivity.parentToDataFolderPath);
                break;
            default:
                currentDir = new File(MainActivity.dataFolderPath);
                resumeMode = false;
                break;
        }

        fill(currentDir);

        getListView().setLongClickable(true);
        // A long press builds a fresh popup from the flags of the pressed row.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                Item o = adapter.getItem(position);

                pop = new PopupMenu(FilesActivity.this, view);
                boolean hasMenuItems = false;
                // Menu ids: 4 send, 0 zip, 1 delete, 2 delete profile. The click switch below maps
                // each id back to its action.
                if (o.enableSend) {
                    pop.getMenu().add(0, 4, 0, getString(R.string.file_activity_send)).setIcon(R.drawable.right_arrow);
                    hasMenuItems = true;
                }

                if (o.enableZip) {
                    pop.getMenu().add(0, 0, 0, getString(R.string.file_activity_zip)).setIcon(R.drawable.zip);
                    hasMenuItems = true;
                }
                if (o.enableDelete) {
                    pop.getMenu().add(0, 1, 0, getString(R.string.file_activity_delete)).setIcon(R.drawable.delete_icon);
                    hasMenuItems = true;
                }
                if (o.enableDeleteProfile) {
                    pop.getMenu().add(0, 2, 0, getString(R.string.file_activity_delete_profile)).setIcon(R.drawable.delete_icon);
                    hasMenuItems = true;
                }

                // With no enabled action no popup is shown, and returning true consumes the press
                // so no tap follows. For example, the ".." row has every flag false, so a long
                // press on it does nothing.
                if (hasMenuItems) {
                    pop.show();
                } else {
                    return true;
                }

                pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 0:
                                // Zip confirmation for the row's path, asked with the zip question
                                // string formatted with the row name.
                                aCloseController = new CloseProjectDialogNew((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE), FilesActivity.this, null);
                                aCloseController.createAdditionalFiles(o.path,
                                        String.format(getString(R.string.file_activity_zip_project_question), o.name),
                                        false, true, false, false, true, false,false, null);
                                break;
                            case 1:
                                aCloseController = new CloseProjectDialogNew((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE), FilesActivity.this, null);
                                // Delete confirmation for the row's path.
                                aCloseController.createAdditionalFiles(o.path,
                                        String.format(getString(R.string.file_activity_delete_question), o.name),
                                        false, false, false, true, true, false,false, null);
                                break;
                            case 2:
                                aCloseController = new CloseProjectDialogNew((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE), FilesActivity.this, null);
                                // The delete-profile call is made only when the controller reports
                                // a dialog.
                                if (aCloseController.alertDialog != null) {
                                    aCloseController.createAdditionalFiles(o.path,
                                            String.format(getString(R.string.file_activity_delete_question), o.name),
                                            false, false, false, false, false, true, false,null);
                                }
                                break;
                            case 3:
                                exportZipFileOutsideAppSpecificFolder(o.path, o.name);
                                break;
                            case 4:
                                // A folder cannot be sent as is; the dialog tells the user to zip
                                // it first. A file is sent by its name in currentDir.
                                if(new File(o.path).isDirectory()) {
                                    askSendFolder();
                                } else {
                                    sendFile(o.name);
                                }

                                break;
                            default:
                                break;
                        }
                        // Returning false leaves the click unconsumed by this listener.
                        return false;
                    }
                });

                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(STORAGE_TAG,"on resume path: " + zipSourcePath);
        // With no export pending, any progress dialog left open from earlier work is closed here.
        if(progressBarDialog != null && zipSourcePath == null) {
            progressBarDialog.close();
        }
        // zipSourcePath must still hold the source path saved before the picker, since new
        // File(...).getName() uses it. The flag is cleared afterwards so a later resume does not
        // ask again.
        if(exportFileOnResume == true) {
            DocumentFile.fromSingleUri(this,exportUri);
            aCloseController = new CloseProjectDialogNew((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE), FilesActivity.this, null);
            aCloseController.createAdditionalFiles(zipSourcePath,
                    String.format(getString(R.string.file_activity_export_question), new File(zipSourcePath).getName()),
                    false, false, false, false,false,false,true, exportUri);
            exportFileOnResume = false;
        }
        // Reloads on every resume so changes made while away, such as zips or deletions, appear.
        refresh();


    }

    @Override
    protected void onStart() {
        Log.d(STORAGE_TAG,"onStart: " + getIntent().toString());
        if(getIntent().getExtras() != null) {
            Log.d(STORAGE_TAG,"has extras: " + getIntent().getExtras().get("MEDDELANDE"));
        }
        super.onStart();
    }

    /**
     * Re-lists the current folder; the same as calling fill with currentDir.
     */
    public void refresh() {
        fill(currentDir);
    }


    /**
     * Builds the rows for folder f in two passes. The first pass makes folder rows and file rows.
     * The second pass sets the GPS state of profile rows from .cor files. Each list is then
     * sorted, files are appended after folders, and a ".." row goes first when allowed. An
     * exception in a pass ends that pass, and the rows gathered so far are still shown.
     */
    private void fill(File f) {
        File[] dirs = f.listFiles();
        List<Item> dir = new ArrayList<>();
        List<Item> fls = new ArrayList<>();
        ArrayList<String> corFiles = new ArrayList<>();
        try {
            for (File ff : dirs) {
                // lastModified is milliseconds since the epoch; it is formatted with the default
                // locale's date-time style.
                Date lastModDate = new Date(ff.lastModified());
                DateFormat formater = DateFormat.getDateTimeInstance();
                String date_modify = formater.format(lastModDate);


                // The size is summed over the whole subtree for every entry, so deep folders make
                // the listing slower.
                String sfileSize = String.format(getString(R.string.file_activity_size), getFolderSizeLabel(ff));

                if (ff.isDirectory()) {
                    File[] fbuf = ff.listFiles();
                    boolean isProjectFolder = false;
                    String title = "";
                    // A folder counts as a project when any direct child's name contains ".iprh".
                    for (File value : fbuf)
                        if (value.getName().contains(".iprh")) {
                            title = getString(R.string.select_project_single_line_project);
                            isProjectFolder = true;
                            break;
                        }
                    // A project folder that also holds a ".mlproj" file gets the multi line title
                    // instead of the single line one.
                    if (isProjectFolder) {
                        for (File file : fbuf)
                            if(file.getName().contains(".mlproj")) {
                                title = getString(R.string.select_project_multi_line_project);
                                break;
                            }
                    }
                    // Item flag order is zip, delete, delete profile, export zip, send. Folders
                    // get zip, delete and send.
                    if (isProjectFolder) {
                        dir.add(new Item(ff.getName(), title,
                                date_modify, ff.getAbsolutePath(), "directory_icon", sfileSize, true, true, false, false,true)); // User can zip, delete and send the project
                    } else {
                        // Plain folders show their child count. For 0 the count goes into the
                        // file_activity_item string, and for any other number, such as 5, into
                        // file_activity_items.
                        int buf_items = 0;
                        if (fbuf != null) {
                            buf_items = fbuf.length;
                        }

                        String num_item = String.valueOf(buf_items);
                        if (buf_items == 0) num_item = String.format(getString(R.string.file_activity_item), num_item);
                        else num_item = String.format(getString(R.string.file_activity_items), num_item);

                        dir.add(new Item(ff.getName(), num_item,
                                date_modify, ff.getAbsolutePath(), "directory_icon", sfileSize, true,true, false, false, true));
                    }
                } else {
                    // In resume mode only folders are listed.
                    if(resumeMode) {
                        // Files are not listed when resuming a project

                    } else {
                        // contains matches anywhere in the name. Because .iprh is checked first, a
                        // name holding both ".iprh" and ".zip" becomes a profile row.
                        if(ff.getName().contains(".iprh")) {
                            String iprhName = ff.getName();
                            // Drops the extension and the two characters before the dot, so
                            // "line01.iprh" becomes "line". Every .iprh file sharing that stem
                            // collapses into one row through corFiles. A dot at index 0 or 1 gives
                            // an empty stem.
                            String name = iprhName.substring(0, Math.max(0, iprhName.lastIndexOf('.') - 2));
                            if(corFiles.contains(name)) {
                                // do not add more than one iprh
                            } else {
                                // Profile rows start as "no GPS file" until the .cor pass changes
                                // them. They allow only delete profile, and the path is that of
                                // the first file found with that stem.
                                fls.add(new Item(name, "no GPS file",
                                        date_modify, ff.getAbsolutePath(), "file_icon", "", false, false, true, false, false));
                                corFiles.add(name);
                            }
                        } else if(ff.getName().contains(".pdf")) {
                            fls.add(new Item(ff.getName(), "PDF",
                                    date_modify, ff.getAbsolutePath(), "pdf_icon", sfileSize, false,true, false, false, true));
                        } else if(ff.getName().contains(".zip")) {
                            fls.add(new Item(ff.getName(), "Zip",
                                    date_modify, ff.getAbsolutePath(), "zip", sfileSize, false,true, false, true,true)); //user can send individal zip files
                        } else if(ff.getName().contains(".png")) {
                            fls.add(new Item(ff.getName(), "PNG",
                                    date_modify, ff.getAbsolutePath(), "png_icon", sfileSize, false,true, false, false, true));
                        } else if(ff.getName().contains(".jpg")) {
                            fls.add(new Item(ff.getName(), "JPG",
                                    date_modify, ff.getAbsolutePath(), "jpg_icon", sfileSize, false,true, false, false, true));
                        } else if(ff.getName().contains(".kmz")) {
                            fls.add(new Item(ff.getName(), "KMZ",
                                    date_modify, ff.getAbsolutePath(), "kmz_icon", sfileSize, false,true, false, false, true));
                        } else {
                            // Log files are listed only while developer mode is on.
                            if (ff.getName().contains("_LOG.txt")) {
                                if (MainActivity.prmView.developerMode) {
                                    fls.add(new Item(ff.getName(), "LOG FILE",
                                            date_modify, ff.getAbsolutePath(), "log_icon", sfileSize, false, true, false, false,true));
                                }
                            }
                        }
                        // The .elf and .bin checks sit outside the chain above, so a name that
                        // also matches an earlier type produces two rows.
                        if (ff.getName().contains(".elf")) {
                            fls.add(new Item(ff.getName(), "FIRMWARE FILE",
                                    date_modify, ff.getAbsolutePath(), "firmware_icon", sfileSize, false, true, false, false, true));
                        }
                        if (ff.getName().contains(".bin")) {
                            fls.add(new Item(ff.getName(), "FPGA FILE",
                                    date_modify, ff.getAbsolutePath(), "fpga_icon", sfileSize, false,true, false, false, true));
                        }
                    }
                }
            }
        }catch(Exception e){
            e.getLocalizedMessage();
        }
        // Runs over the same array again. A ".cor" file whose name without extension equals a
        // profile row name sets that row's text. For example, an empty "line.cor" marks row "line"
        // as "no GPS pos.", and a non-empty one marks it "GPS".
        try {
            // Mark profiles with their GPS state taken from the matching .cor file
            for (File ff : dirs) {
                if (!ff.isDirectory()) {
                    if(ff.getName().contains(".cor")) {
                        String corFileString = ff.getName();
                        // The name contains ".cor", so lastIndexOf finds a dot and the substring
                        // cannot fail.
                        String corFileName = corFileString.substring(0, corFileString.lastIndexOf('.'));
                        String corString = "GPS";
                        if(ff.length() == 0) {
                            corString = "no GPS pos.";
                        }
                        for (int i = 0; i < fls.size(); i++) {
                            if (fls.get(i) != null) {
                                if (fls.get(i).getName().equals(corFileName)) {
                                    fls.get(i).setData(corString);
                                }
                            }
                        }
                    }
                }
            }
        }catch(Exception e){
            e.getLocalizedMessage();
        }
        // Item.compareTo compares in reverse, so each list ends up in descending order, ignoring
        // case.
        Collections.sort(dir);
        Collections.sort(fls);
        dir.addAll(fls);
        // The up row is added unless the folder is named "sdcard" or a project is being resumed.
        // Its path is the parent folder, so tapping it moves up.
        if (!f.getName().equalsIgnoreCase("sdcard") && !resumeMode){
            String upFolderText = getString(R.string.file_activity_parent_directory); //Go back to the parent folder
            dir.add(0,new Item("..",upFolderText,"",f.getParent(),"directory_up","", false, false, false, false, false));
        }
        // A new adapter on every fill keeps the adapter and the list of rows in step.
        adapter = new FileArrayAdapter(FilesActivity.this,R.layout.activity_files,dir);
        this.setListAdapter(adapter);
    }

    /**
     * Divides the byte count by 1024 up to three times, keeping the last unit reached. Below 1 kB
     * it prints a whole number; above, up to two decimals. For example, 500 gives "500 byte", 1536
     * gives "1.5 kB", and 3221225472 gives 3145728 kB, then 3072 MB, then "3 GB".
     */
    public static String getFolderSizeLabel(File file) {
        DecimalFormat decimalFormat = new DecimalFormat("#"); // round without decimal
        String sfolderSize = " byte";

        double folderSize = getFolderSize(file);


        if (folderSize >= 1024) {
            folderSize = folderSize / 1024; // turns to kilo
            sfolderSize = " kB";
            decimalFormat = new DecimalFormat("#.##");  // round to 2 decimal point
        }

        if (folderSize >= 1024) {
            folderSize = folderSize / 1024; // turns to mega
            sfolderSize = " MB";
            decimalFormat = new DecimalFormat("#.##");  // round to 2 decimal point
        }

        if (folderSize >= 1024) {
            folderSize = folderSize / 1024; // turns to giga
            sfolderSize = " GB";
            decimalFormat = new DecimalFormat("#.##");  // round to 2 decimal point
        }


        return decimalFormat.format(folderSize) + sfolderSize;
    }

    /**
     * Sums file lengths over the whole subtree by recursion. A plain file returns its own length.
     */
    public static long getFolderSize(File f) {
        long size = 0;
        if (f.isDirectory()) {
            for (File file : f.listFiles()) {
                size += getFolderSize(file);
            }
        } else {
            size = f.length();
        }
        return size;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        String parentFolder = MainActivity.parentToDataFolderPath;
        // At the top folder row 0 is the ".." row, so going above the data area is refused before
        // any other handling.
        if(currentDir.getPath().equals(parentFolder) && position == 0) { //Not allowed to go to parent folder from main folder
            Toast.makeText(getApplicationContext(), getString(R.string.file_activity_cannot_go_up), Toast.LENGTH_LONG).show();
            return;
        }

        super.onListItemClick(l, v, position, id);
        Item o = adapter.getItem(position);

        switch (mode) {
            // The project opens only if resumeMultiLineProject reports success; otherwise the list
            // stays as it is. A folder tap returns either way.
            case "ml_resume_mode":
                if (o.getImage().equalsIgnoreCase("directory_icon")) {
                    Intent resumeIntent = new Intent(this, RadargramActivity.class);
                    boolean resumed = MeasurementFunctions.resumeMultiLineProject(getApplicationContext(), o.name);
                    if (resumed) {
                        resumeIntent.putExtra("PROJECT_TYPE_KEY", MeasurementFunctions.ProjectType.M_LINE);
                        MainActivity.currentProjectName = o.getName();
                        MainActivity.currentProjectDirectory = new File(String.format("%1$s/Multi Line Projects/%2$s", MainActivity.dataFolderPath, MainActivity.currentProjectName));
                        progressBarDialog.show(String.format(getString(R.string.file_activity_loading_project), MainActivity.currentProjectName));
                        startActivity(resumeIntent);
                        // finish removes the list, so Back from the radargram does not return
                        // here.
                        finish();
                    }
                    return;
                }
                break;
            case "sl_resume_mode":
                if (o.getImage().equalsIgnoreCase("directory_icon")) {
                    Intent resumeIntent = new Intent(this, RadargramActivity.class);
                    resumeIntent.putExtra("PROJECT_TYPE_KEY", MeasurementFunctions.ProjectType.S_LINE);
                    MainActivity.currentProjectName = o.getName();
                    MainActivity.currentProjectDirectory = new File(String.format("%1$s/Single Line Projects/%2$s", MainActivity.dataFolderPath, MainActivity.currentProjectName));
                    progressBarDialog.show(String.format(getString(R.string.file_activity_loading_project), MainActivity.currentProjectName));
                    startActivity(resumeIntent);
                    finish();
                }
                // Single line resume returns for every row, so only folders do anything.
                return;
            case "upgrade_fw_fpga_mode":
                // Falls through to the shared block after the switch for firmware and FPGA
                // picking.
                break;
            default:
                // Covers "" and "corporate_logo_mode", which have no case of their own. Folder and
                // up rows navigate in both.
                if (o.getImage().equalsIgnoreCase("directory_icon") || o.getImage().equalsIgnoreCase("directory_up")) {
                    currentDir = new File(o.getPath());
                    // The folder's own name, also after moving up through "..". onFileClick
                    // passes it on as the project name.
                    currentDirectory = currentDir.getName();
                    fill(currentDir);
                } else if (!mode.equals("corporate_logo_mode")) {
                    if (o.getImage().equalsIgnoreCase("pdf_icon")) {
                        openPdf(o.getName());
                    } else if (o.getImage().equalsIgnoreCase("file_icon")) {
                        onFileClick(o);
                    } else if (o.getImage().equalsIgnoreCase("png_icon")
                            || o.getImage().equalsIgnoreCase("jpg_icon")) {
                        openPicture(o.getName());
                    } else if (o.getImage().equalsIgnoreCase("log_icon")) {
                        openTxt(o.getName());
                    } else if (o.getImage().equalsIgnoreCase("kmz_icon")) {
                        openKmz(o.getName());
                    }
                } else if (o.getImage().equalsIgnoreCase("png_icon") || o.getImage().equalsIgnoreCase("jpg_icon")) {
                    // Decides "already there" by comparing the current folder's name with the logo
                    // folder name from resources.
                    if (currentDir.getName().equals(getString(R.string.file_activity_corporate_logo)) == false) {
                        // User is trying to copy a file from outside the corporate logo folder. Let's copy the file to the correct place
                        String sourceDirectory = o.path;
                        String targetDirectory = String.format(getString(R.string.file_activity_corporate_logo_path), MainActivity.parentToDataFolderPath);
                        copyFileOrDirectory(sourceDirectory, targetDirectory);
                    }
                    MainActivity.prmView.corporateLogoFileName = o.name;
                    finish();
                }
                return;
        }

        // Firmware/FPGA selection and folder navigation
        if (o.getImage().equalsIgnoreCase("directory_icon") || o.getImage().equalsIgnoreCase("directory_up")) {
            currentDir = new File(o.getPath());
            currentDirectory = o.getName();
            fill(currentDir);
        } else {
            // Returns the folder and file name to the caller through setResult and closes; other
            // file rows are ignored.
            if (o.getImage().equalsIgnoreCase("firmware_icon") || o.getImage().equalsIgnoreCase("fpga_icon")) {
                Intent intent = new Intent();
                intent.putExtra("GetPath", currentDir.toString());
                intent.putExtra("GetFileName", o.getName());
                setResult(RESULT_OK, intent);
                finish();
            }
        }

    }

    /**
     * Turns the file in currentDir into a content URI with FileProvider and grants read access, so
     * the viewer app can open it.
     */
    void openTxt(String logName){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String directory = currentDir.getPath();
        File textFile = new File(directory + "/" + logName);
        Uri textUri = FileProvider.getUriForFile(getApplicationContext(), "se.fenronia.viewpoint.provider", textFile);
        intent.setDataAndType(textUri, "text/plain");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Same pattern as openTxt, with the PDF MIME type.
     */
    void openPdf(String pdfName){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String directory = currentDir.getPath();
        File pdfFile = new File(directory + "/" + pdfName);
        Uri pdfUri = FileProvider.getUriForFile(getApplicationContext(), "se.fenronia.viewpoint.provider", pdfFile);
        intent.setDataAndType(pdfUri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Same pattern, with the KMZ MIME type.
     */
    void openKmz(String kmzName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String directory = currentDir.getPath();
        File kmzTest = new File(directory + "/" + kmzName);
        Uri kmzURL = FileProvider.getUriForFile(getApplicationContext(), "se.fenronia.viewpoint.provider", kmzTest);
        intent.setDataAndType(kmzURL, "application/vnd.google-earth.kmz");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Shares one file from currentDir through the system chooser. getMimeType gets a content URI
     * here, so the provider supplies the type.
     */
    private void sendFile(String fileName) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String directory = currentDir.getPath();
        File sentFile = new File(directory + "/" + fileName);
        Uri sentUri = FileProvider.getUriForFile(getApplicationContext(), "se.fenronia.viewpoint.provider", sentFile);
        sendIntent.putExtra(Intent.EXTRA_STREAM, sentUri);
        sendIntent.setType(getMimeType(sentUri));
        startActivity(Intent.createChooser(sendIntent, null));
    }

    /**
     * Shares every non-empty plain file directly inside the named subfolder. Nested folders are
     * skipped.
     */
    private void sendAllFilesInFolder(String folderName) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        String directory = currentDir.getPath();
        File fileDir = new File(directory + "/" + folderName);

        for (File f : fileDir.listFiles()) {
            if(!f.isDirectory() && f.length() > 0) {
                Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), "se.fenronia.viewpoint.provider", f);
                uris.add(fileUri);
            }
        }


        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        intent.setType("*/*");

        startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Content URIs are asked for their type through the resolver. Any other URI is typed by its
     * extension, lowercased first, so "a.PDF" looks up "pdf". The result is null when neither
     * source knows the type.
     */
    public String getMimeType(Uri uri) {
        String mimeType = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver cr = getApplicationContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Same as the other viewers, but it joins the path with File(parent, child) and lets any image
     * viewer handle it.
     */
    void openPicture(String pictureName){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String directory = currentDir.getPath();
        File pictureFile = new File(directory,pictureName);
        Uri pictureUri = FileProvider.getUriForFile(getApplicationContext(), "se.fenronia.viewpoint.provider", pictureFile);
        intent.setDataAndType(pictureUri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Starts the radargram for a profile in file mode. The same intent is also set as this
     * activity's result, and the shared MainActivity fields are set before the start. The activity
     * is not finished, so Back returns to the list.
     */
    private void onFileClick(Item o) {
        Intent intent = new Intent(FilesActivity.this, RadargramActivity.class);
                intent.putExtra("GetPath", currentDir.toString());
                intent.putExtra("GetFileName", o.getName());
                intent.putExtra("GetProjectName", currentDirectory);
                intent.putExtra("PROJECT_TYPE_KEY", MeasurementFunctions.ProjectType.FILE_MODE);
                setResult(RESULT_OK, intent);
                MainActivity.currentProjectDirectory = new File(currentDir.getAbsolutePath());
                MainActivity.currentProjectName = currentDirectory;
                MainActivity.currentProfileName = o.getName();
                progressBarDialog.show(String.format(getString(R.string.file_activity_loading_project), MainActivity.currentProjectName));
                startActivity(intent);

    }

    /**
     * Copies src into dstDir under its own name, for example "/a/logo.png" into "/b" gives
     * "/b/logo.png". Each child of a folder is copied into the new folder by recursion. Errors are
     * printed and swallowed.
     */
    public static void copyFileOrDirectory(String srcDir, String dstDir) {
        try {
            File src = new File(srcDir);
            File dst = new File(dstDir, src.getName());
            if (src.isDirectory()) {
                String fileArray[] = src.list();
                for (String file : fileArray) {
                    File srcFile = new File(src, file);
                    File destFile = new File(dst.getPath());
                    copyFileOrDirectory(srcFile.getPath(), destFile.getPath());
                }
            } else {
                // copy the file and overwrite if it already exists
                copyFile(src, dst);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates missing parent folders and the target file, then copies the whole source.
     * FileOutputStream truncates an existing target, so old content is replaced. Both channels are
     * closed in finally, even when the transfer throws.
     */
    public static void copyFile(File inputPath, File outputPath) throws IOException {
        // create the containing folder, not the newly created file!
        if(!outputPath.getParentFile().exists())
            outputPath.getParentFile().mkdirs();
        if(!outputPath.exists())
            outputPath.createNewFile();

        FileChannel src = null;
        FileChannel dst = null;
        try {
            src = new FileInputStream(inputPath).getChannel();
            dst = new FileOutputStream(outputPath).getChannel();
            // transfer bytes from input channel to output channel
            dst.transferFrom(src, 0, src.size());
        } finally {
            if(src != null)
                src.close();
            if(dst != null)
            dst.close();
        }
    }

    /**
     * A dialog the user cannot cancel, shown when Send is chosen on a folder; OK only dismisses
     * it.
     */
    public void askSendFolder() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle("Send Folder");
        alertDialog.setMessage("You need to Zip the folder to be able to send it.");
        alertDialog.setPositiveButton(getResources().getText(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    @Override
    public void takeProjectScreenShot() {

    }


    /**
     * Shows Item rows in the activity_files layout. It keeps its own reference to the row list,
     * which getItem also reads.
     */
    class FileArrayAdapter extends ArrayAdapter<Item> {
        private Context c;
        private int id;
        private List<Item> items;

        public FileArrayAdapter(Context context, int textViewResourceId,
                                List<Item> objects) {
            super(context, textViewResourceId, objects);
            c = context;
            id = textViewResourceId;
            items = objects;
        }

        @Override
        public Item getItem(int i) {
            return items.get(i);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(id, null);
            }
            final Item o = items.get(position);
            if (o != null) {
                TextView nameView = (TextView) v.findViewById(R.id.TextView01);
                TextView dataView = (TextView) v.findViewById(R.id.TextView02);
                TextView dateView = (TextView) v.findViewById(R.id.TextViewDate);
                TextView sizeView = (TextView) v.findViewById(R.id.TextViewSize);

                ImageView imageCity = (ImageView) v.findViewById(R.id.fd_Icon1);
                String uri = "drawable/" + o.getImage();

                int imageResource = c.getResources().getIdentifier(uri, null, c.getPackageName());

                // getIdentifier returns 0 for an unknown name, and getDrawable then throws
                // Resources.NotFoundException.
                imageCity.setImageDrawable(c.getResources().getDrawable(imageResource, null));

                // set the values into each view
                if(nameView != null)
                    nameView.setText(interceptFileTranslation(o.getName(), MainActivity.prmView.userLanguageIndex));
                if(dataView != null)
                    dataView.setText(o.getData());
                if(dateView != null)
                    dateView.setText(o.getDate());
                if(sizeView != null)
                    sizeView.setText(o.getSize());
            }
            return v;
        }
    }

    /**
     * One list row. image doubles as the row kind that the tap handler switches on, and the enable
     * flags decide which popup entries appear.
     */
    class Item implements Comparable<Item>{
        private String name;
        private String data;
        private String date;
        private String path;
        private String image;
        private String size;
        boolean enableZip;
        boolean enableDelete;
        boolean enableDeleteProfile;
        boolean enableExportZip;
        boolean enableSend;

        public Item(String n,String d, String dt, String p, String img, String s, boolean enableZip, boolean enableDelete, boolean enableDeleteProfile, boolean enableExportZip, boolean enableSend) {
            name = n;
            data = d;
            date = dt;
            path = p;
            image = img;
            size = s;
            this.enableZip = enableZip;
            this.enableDelete = enableDelete;
            this.enableDeleteProfile = enableDeleteProfile;
            this.enableExportZip = enableExportZip;
            this.enableSend = enableSend;
        }
        public String getName()
        {
            return name;
        }
        public String getData()
        {
            return data;
        }
        public void setData(String input)
        {
            data = input;
        }
        public String getDate()
        {
            return date;
        }
        public String getPath()
        {
            return path;
        }
        public String getImage()
        {
            return image;
        }
        public String getSize()
        {
            return size;
        }
        @Override
        public int compareTo(Item o) {
            if(this.name != null)
                return o.getName().toLowerCase().compareTo(this.name.toLowerCase());
            else
                throw new IllegalArgumentException();
        }
    }

}
