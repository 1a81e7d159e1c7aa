/*
 * Shows a confirmation dialog that can't be dismissed by the user and, after Yes is pressed, runs
 * a background job for the project in a fixed order: an optional KMZ and PDF report, zipping a
 * folder, copying a file to a content Uri, deleting a folder tree and deleting one profile's
 * files. createAdditionalFiles configures and shows the dialog. Its Yes handler builds a
 * CreateAdditionalFiles task, which reads the switch-backed mCreatePdf and mCreateKmz fields once,
 * when it is built. Each stage reports through publishProgress as a pair of strings shown in tv1
 * and tv2. The shared cancelOngoingProcess flag, set by the Cancel button on the UI thread, stops
 * the zip and export copy loops.
 */
package se.fenronia.vp.ViewPoint.newEngine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlSerializer;

import se.fenronia.vp.ViewPoint.FilesActivity;
import se.fenronia.vp.ViewPoint.KmlReportGenerator;
import se.fenronia.vp.ViewPoint.MainActivity;
import se.fenronia.vp.ViewPoint.Markers;
import se.fenronia.vp.ViewPoint.PdfReportGenerator;
import se.fenronia.vp.ViewPoint.PopupWindowMessageInterface;
import se.fenronia.vp.ViewPoint.R;

/**
 * Confirmation dialog that, once accepted, creates PDF/KMZ/ZIP files, exports a zip
 * or deletes project files in the background while showing the progress.
 */


public class CloseProjectDialogNew {

    /**
     * Used for string resources and the content resolver. At the end of the task it is also cast
     * to FilesActivity when its simple class name matches.
     */
    Context context;
    Activity activity;

    XmlSerializer xmlSerializer;
    LayoutInflater inflater;
    View dialogLayout;
    /**
     * Dismissed by the No button or by the task's onPostExecute. Nothing else in this class closes
     * it.
     */
    public AlertDialog alertDialog;

    PopupWindowMessageInterface popInterface;

    TextView tv0;
    TextView tv1;
    TextView tv2;

    Button yesButton;
    Button noButton;
    Button cancelButton;

    LinearLayout configLayout;
    LinearLayout progressLayout;
    LinearLayout configSwitchGroup;

    Switch pdfSwitch;
    Switch kmzSwitch;

    /**
     * Written on the UI thread by the Cancel button and read on the task's worker thread inside
     * the zip and export loops. createAdditionalFiles resets it before each run.
     */
    boolean cancelOngoingProcess = false;
    /**
     * Mirror the two switches through their listeners. Both default to false, and the task reads
     * them only in its constructor.
     */
    boolean mCreatePdf;
    boolean mCreateKmz;


    /**
     * Inflates the layout and builds the dialog once. createAdditionalFiles can then reconfigure
     * and show the same instance again.
     */
    public CloseProjectDialogNew(LayoutInflater _inflater, Context c, PopupWindowMessageInterface pop) {
        popInterface = pop;
        context = c;
        inflater = _inflater;
        dialogLayout = inflater.inflate(R.layout.close_project_dialog, null);
        AlertDialog.Builder dialogBuilder2 = new AlertDialog.Builder(context);
        // With cancelable false, back and outside touches leave the dialog open, so it only closes
        // through No or when the task finishes.
        dialogBuilder2.setCancelable(false);


        dialogBuilder2.setView(dialogLayout);
        alertDialog = dialogBuilder2.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        tv0 = dialogLayout.findViewById(R.id.alert_tv0);
        tv1 = dialogLayout.findViewById(R.id.alert_tv1);
        tv2 = dialogLayout.findViewById(R.id.alert_tv2);

        yesButton = dialogLayout.findViewById(R.id.closeProjectYes);
        noButton = dialogLayout.findViewById(R.id.closeProjectNo);
        cancelButton = dialogLayout.findViewById(R.id.closeProjectCancelButton);

        configLayout = dialogLayout.findViewById(R.id.config_ll);
        progressLayout = dialogLayout.findViewById(R.id.progress_ll);
        configSwitchGroup = dialogLayout.findViewById(R.id.config_switch_group);

        pdfSwitch = dialogLayout.findViewById(R.id.pdf_switch);
        kmzSwitch = dialogLayout.findViewById(R.id.kmz_switch);
        // The switch listeners are attached later, in createAdditionalFiles, so unchecking here
        // does not touch mCreatePdf or mCreateKmz.
        pdfSwitch.setChecked(false);
        kmzSwitch.setChecked(false);


    }

    /**
     * Each call resets the view to its confirmation state and replaces every click and switch
     * listener. The arguments are captured by the Yes lambda and handed to a new task, with
     * parentPath as the folder or file the task works on.
     */
    public void createAdditionalFiles(String parentPath, String currentProjectName, boolean closeRadargramAfterCreatingPdf, boolean generateNewZip, boolean takeProjectScreenshot, boolean isDeleteFolder, boolean deleteEmptyMainEmptyFolder, boolean delprofile, boolean exportZip, Uri uri) {
        // Clears a cancel request left over from an earlier run on this instance, so a new job
        // does not stop at its first check.
        cancelOngoingProcess = false;
        tv0.setText(currentProjectName);

        if (isDeleteFolder) {
            // In delete mode the title also carries the number of non-directory entries under
            // parentPath, counted recursively by countFiles. For example, a folder holding 3 files
            // and a subfolder with 2 more gives 5.
            tv0.setText(String.format(context.getString(R.string.delete_file), currentProjectName, (countFiles(new File(parentPath)))));
        }
        configLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        // In these modes the switches are hidden, but mCreatePdf and mCreateKmz keep whatever
        // value they last had on this instance. The task ignores them in these modes.
        if (isDeleteFolder || generateNewZip || delprofile || exportZip) {
            configSwitchGroup.setVisibility(View.GONE);
        } else {
            configSwitchGroup.setVisibility(View.VISIBLE);
        }
        // Pressing Yes swaps the config panel for the progress panel and starts a fresh task.
        // Pressing again would start a second task, but the config panel holding the button is
        // hidden by then.
        yesButton.setOnClickListener(view -> {
            Log.d("pdf_debug", "user pressed yes");
            configLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            CreateAdditionalFiles createAdditionalFiles = new CreateAdditionalFiles(context, closeRadargramAfterCreatingPdf, generateNewZip, takeProjectScreenshot, isDeleteFolder, deleteEmptyMainEmptyFolder, delprofile, exportZip, uri);
            // parentPath arrives in doInBackground as strings[0]. The thread-pool executor lets
            // the task run alongside other AsyncTasks instead of queueing on the default serial
            // executor.
            createAdditionalFiles.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parentPath);
            // Cleared as soon as the job starts, not when it finishes.
            RadargramActivity.newProjectStart = false;
        });

        noButton.setOnClickListener(view -> alertDialog.dismiss());

        // Only sets the flag. The running loops notice it at their next check, and the dialog
        // closes when the task ends.
        cancelButton.setOnClickListener(view -> cancelOngoingProcess = true);

        pdfSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> mCreatePdf = isChecked);

        kmzSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> mCreateKmz = isChecked);
        alertDialog.show();
    }


    /**
     * One-shot worker for a single confirmed job. onPreExecute and onPostExecute run on the UI
     * thread, and doInBackground runs each enabled stage in sequence on a pool thread. Every
     * publishProgress call passes exactly two strings, a status line and a value line.
     */
    private final class CreateAdditionalFiles extends AsyncTask<String, String, Void> {

        boolean generatePdf;
        boolean generateZip;
        boolean generateKmz;
        boolean deleteFolder;
        boolean deleteEmptyMainEmptyFolder;
        boolean deleteProfile;
        boolean exportZip;
        boolean exportFailed = false;
        int filesToDelete = 0;
        int deletedFiles = 0;
        double sizeOfFolderToZip = 0;
        double sizeOfZipProgress = 0;
        double zipProgress = 0;

        Uri uri;

        DecimalFormat progressFormat;

        public CreateAdditionalFiles(Context context, boolean closeRadargramAfterCreatingPdf, boolean generateZip, boolean takeProjectScreenshot, boolean isDeleteFolder, boolean deleteEmptyMainEmptyFolder, boolean
                                      deleteProfile, boolean exportZip, Uri uri) {
            this.generateZip = generateZip;
            // PDF and KMZ run only in the plain close mode. For example, mCreatePdf true with
            // exportZip true gives generatePdf false, whatever the switch shows.
            generatePdf = mCreatePdf && !(generateZip || isDeleteFolder || deleteProfile || exportZip);
            generateKmz = mCreateKmz && !(generateZip || isDeleteFolder || deleteProfile || exportZip);
            this.deleteFolder = isDeleteFolder;
            this.deleteEmptyMainEmptyFolder = deleteEmptyMainEmptyFolder;
            this.deleteProfile = deleteProfile;
            this.exportZip = exportZip;
            this.uri = uri;
            // Formats percentages without decimals, rounding half-even. For example, 37.6 becomes
            // "38".
            progressFormat = new DecimalFormat("##0");
        }

        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("CreateAdditionalFiles", "onPreExecute: ");
            // The screenshot is requested only when the map view is showing and ready, and a
            // report is wanted. Otherwise the flag polled in doInBackground is left as it was.
            if (MainActivity.prmView.mapViewMode && MainActivity.prmView.mapIsReady && (generatePdf || generateKmz)) {
                popInterface.takeProjectScreenShot(); //starts an operation in radargram to take a screenshot of the map
                Log.d("pdf_debug", "pre execute gives takeProjectScreenshot = " + RadargramActivity.takeProjectScreenShot);
            }
            // Only the zip and export stages check cancelOngoingProcess, so Cancel is shown just
            // for them.
            if (generateZip || exportZip) {
                cancelButton.setVisibility(View.VISIBLE);
            }
        }

        protected Void doInBackground(String... strings) {
            // Polls once a second and moves on only when the screenshot flag reads false. If it is
            // already false, there is no wait at all.
            while (RadargramActivity.takeProjectScreenShot) {
                try {
                    Thread.sleep(1000);
                    Log.d("pdf_debug", "waiting for RadargramActivity.takeProjectScreenShot");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            String mFullPathFile = strings[0];
            CopyOnWriteArrayList<Markers.MarkerEntry> impulseMarkers = new CopyOnWriteArrayList<>();
            CopyOnWriteArrayList<Markers.MarkerEntry> interpolatedImpulseMarkers = new CopyOnWriteArrayList<>();
            if (generateKmz) {
                publishProgress(context.getString(R.string.creating_kmz), "0%");
                try {
                    KmlReportGenerator.generateKMLFile(context);
                    // Zips the project's Export folder into <project>/<projectName>.kmz, one level
                    // above Export. A null result means createKmz caught an exception.
                    if (createKmz(new File(MainActivity.currentProjectDirectory.getAbsolutePath() + "/Export"), MainActivity.currentProjectName) != null) {
                        publishProgress(context.getString(R.string.creating_kmz), "100%");
                    } else {
                        publishProgress(context.getString(R.string.failed_kmz), "");
                    }
                    Log.d("KML_DEBUG", "generateKMLFile(): ");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    publishProgress(context.getString(R.string.failed_kmz), "");
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Gathers markers from every profile: index 0 into the impulse list and index 1 into
            // the interpolated list. These lists are built even when no PDF is requested.
            for (Markers.ProfileMarkerData p : MainActivity.mrk.profileMarkerDataHashMap.values()) {
                impulseMarkers.addAll(p.markers[0]);
                interpolatedImpulseMarkers.addAll(p.markers[1]);
            }

            if (generatePdf) {
                Log.d("pdf_debug", "generatePdf check passed");
                publishProgress(context.getString(R.string.pdf_progress_status), "0%");
                Log.d("pdf_debug", "progress 0 %");
                File autoScreenshotFolder = new File(MainActivity.currentProjectDirectory.getAbsolutePath() + "/Export/AutoScreenShots");
                Log.d("pdf_debug", "autoScreenshotFolder generated, " + autoScreenshotFolder.getPath());
                File operatorScreenshotFolder = new File(MainActivity.currentProjectDirectory.getAbsolutePath() + "/Export/OperatorScreenShots");
                Log.d("pdf_debug", "operatorScreenshotFolder generated, " + operatorScreenshotFolder.getPath());
                boolean pdfWritten = PdfReportGenerator.makePdf(impulseMarkers, interpolatedImpulseMarkers, false, MainActivity.currentProjectName, MainActivity.currentProjectDirectory,
                        autoScreenshotFolder, operatorScreenshotFolder, context);
                Log.d("pdf_debug", "makePdf done");
                // makePdf's boolean result picks between "100%" and "Failed" on the value line.
                publishProgress(context.getString(R.string.pdf_progress_status), pdfWritten ? "100%" : "Failed");
            }
            if (generateZip) {
                publishProgress(context.getString(R.string.zip_project_status), "0%");
                // The zip lands next to the folder, as <folder>.zip. On cancel, zipFolder still
                // returns the file holding the entries written so far, so a non-null result alone
                // does not mean it finished.
                File zippedFile = zipFolder(new File(mFullPathFile));
                publishProgress(context.getString(R.string.zip_project_status), "100%");
                // By now zipFolder has returned. Its result and the flag choose which final
                // message replaces the "100%" just shown.
                if (zippedFile == null) {
                    publishProgress(context.getString(R.string.zip_project_status), "Failed");
                } else if (cancelOngoingProcess) {
                    publishProgress(context.getString(R.string.zip_project_status), context.getString(R.string.zip_canceled_confirm));
                } else {
                    publishProgress(context.getString(R.string.done_confirm), "100%");
                }
            }
            if (exportZip) {
                publishProgress(context.getString(R.string.exporting_zip), "0%");
                // Copies the file at mFullPathFile, not a fresh zip, to the chosen Uri. Failures
                // are reported only through exportFailed.
                writeRemoteFile(uri, mFullPathFile);
                publishProgress(context.getString(R.string.exporting_zip), "100%");
                // The copy loop in writeRemoteFile stops when cancelOngoingProcess is set. The
                // failure state and the flag pick the final message here.
                if (exportFailed) {
                    publishProgress(context.getString(R.string.exporting_zip), "Failed");
                } else if (cancelOngoingProcess) {
                    publishProgress(context.getString(R.string.exporting_zip), context.getString(R.string.exporting_zip_canceled));
                } else {
                    publishProgress(context.getString(R.string.exporting_zip_done), "100%");
                }
            }


            if (deleteFolder) {
                File f = new File(mFullPathFile);
                deletedFiles = 0;
                // The count is taken again here, because files may have changed since the dialog
                // title was built.
                filesToDelete = (int) countFiles(f);
                publishProgress("Deleting " + filesToDelete + " files", "0%");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Children are always removed. The top folder itself is removed only when
                // deleteEmptyMainEmptyFolder is true.
                deleteDir(f, deleteEmptyMainEmptyFolder);
                publishProgress(context.getString(R.string.deleting_files_completed), "100%");
            }
            if (deleteProfile) {
                File f = new File(mFullPathFile);
                // Here mFullPathFile names one profile file, not a folder. Its siblings with the
                // same profile prefix are removed.
                deleteProfile(f);
            }
            // A final one-second pause before onPostExecute dismisses the dialog, so the last
            // progress message stays visible that long.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }


        /**
         * Runs on the UI thread. values[0] goes to the status line and values[1] to the value
         * line.
         */
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            Log.d("pdfCrash", "a = " + Arrays.toString(values));
            tv1.setText(values[0]);
            tv2.setText(values[1]);
        }

        /**
         * Sums file lengths recursively in bytes. A directory adds nothing of its own, and a plain
         * file returns its length.
         */
        private long getFolderSize(File f) {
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

        /**
         * Entries are stored relative to zipLocation, so the archive holds the Export folder's
         * contents without the Export prefix. Passing omitProgress true means no progress updates
         * and no cancel checks.
         */
        public File createKmz(File zipLocation, String zipFileName) {
            File zipped = new File(zipLocation.getParent(), String.format("%s.kmz", zipFileName));
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipped))) {
                zos.setLevel(Deflater.BEST_SPEED);
                int rootLength = zipLocation.getPath().length();
                zipSubFolder(zos, zipLocation, rootLength, true);
                zos.close();
                return zipped;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Computes the total size first so zipSubFolder can turn bytes written into a percentage.
         * An exception deletes the partial archive and returns null.
         */
        public File zipFolder(File zipLocation) {
            File zipped = new File(zipLocation.getParent(), String.format("%s.zip", zipLocation.getName()));
            sizeOfFolderToZip = getFolderSize(zipLocation);
            Log.d("zipGenerator", "sizeOfFolderToZip: " + sizeOfFolderToZip);
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipped))) {
                zos.setLevel(Deflater.BEST_SPEED);
                int rootLength = zipLocation.getPath().length();
                zipSubFolder(zos, zipLocation, rootLength, false);
                zos.close();
                return zipped;
            } catch (Exception e) {
                e.printStackTrace();
                zipped.delete();
                return null;
            }
        }

        /**
         * Walks the folder depth-first and writes one entry per file in 2048-byte chunks.
         * Subfolders add no entries of their own, only their files do. basePathLength is the
         * length of the root path, so every entry name is relative to the root.
         */
        private void zipSubFolder(ZipOutputStream out, File folder,
                                  int basePathLength, boolean omitProgress) throws IOException {
            int fileReadLength = 2048;
            File[] fileList = folder.listFiles();
            BufferedInputStream origin;
            for (File file : fileList) {
                // Cancellation is checked before each file at every recursion level, so a cancel
                // inside a subfolder also stops the parent loops.
                if (!omitProgress && cancelOngoingProcess) {
                    return;
                }
                if (file.isDirectory()) {
                    zipSubFolder(out, file, basePathLength, omitProgress);
                } else {
                    byte data[] = new byte[fileReadLength];
                    String unmodifiedFilePath = file.getPath();
                    String relativePath = unmodifiedFilePath
                            .substring(basePathLength + 1);
                    FileInputStream fis = new FileInputStream(unmodifiedFilePath);
                    origin = new BufferedInputStream(fis, fileReadLength);
                    try {
                        ZipEntry entry = new ZipEntry(relativePath);
                        entry.setTime(file.lastModified());
                        out.putNextEntry(entry);
                        int count;
                        while ((count = origin.read(data, 0, fileReadLength)) != -1) {
                            out.write(data, 0, count);
                            if (!omitProgress) {
                                sizeOfZipProgress = sizeOfZipProgress + count;
                                // sizeOfZipProgress is cumulative across all files of this task.
                                // For example, with a total of 8192 bytes, after two full chunks
                                // 4096/8192*100 = 50, shown as "50%".
                                zipProgress = (sizeOfZipProgress / sizeOfFolderToZip) * 100;
                                publishProgress(context.getString(R.string.zip_project_status), progressFormat.format(zipProgress) + "%");
                                // The flag is checked only after a chunk is written. Breaking here
                                // ends the current file's entry, and the outer loop then stops
                                // before the next file.
                                if (cancelOngoingProcess) {
                                    break;
                                }
                            }
                        }
                    } finally {
                        origin.close();
                    }
                    // Also runs after a cancel break, so the entry that was cut short is still
                    // closed.
                    out.closeEntry();
                }
            }
        }

        /**
         * Opens the Uri for writing through the content resolver and copies the source in
         * 1024-byte chunks, reporting a percentage of the source length. Any exception, including
         * a failed open, sets exportFailed.
         */
        private void writeRemoteFile(Uri uri, String sourcePath) {
            try (ParcelFileDescriptor pfd = context.getContentResolver().
                        openFileDescriptor(uri, "w");
                 FileOutputStream fileOutputStream =
                        new FileOutputStream(pfd.getFileDescriptor())) {
                File sourceFile = new File(sourcePath);
                double sourceFileSize = sourceFile.length();
                try (InputStream sourceIs = new FileInputStream(sourceFile)) {
                    byte[] buf = new byte[1024];
                    int len;
                    double progress = 0;
                    while (((len = sourceIs.read(buf)) > 0)) {
                        fileOutputStream.write(buf, 0, len);
                        progress = progress + len;
                        // For example, a 4096-byte source shows "25%" after the first chunk and
                        // "100%" after the fourth.
                        publishProgress(context.getString(R.string.copy_file), progressFormat.format((progress / sourceFileSize) * 100) + "%");
                        if (cancelOngoingProcess) {
                            break;
                        }
                    }
                }
                fileOutputStream.close();
                pfd.close();
                Log.d("STORAGE_TAG", "export is done: " + sourcePath);
            } catch (Exception e) {
                e.printStackTrace();
                exportFailed = true;
            }
        }

        /**
         * Depth-first removal. Every child is deleted with the flag true, and the first failure
         * returns false at once, leaving the remaining siblings untouched. With the flag false,
         * the contents are removed but dir itself is kept, and the result is false.
         */
        public boolean deleteDir(File dir, boolean deleteEmptyMainEmptyFolder) {
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteDir(new File(dir, children[i]), true);
                    if (!success) {
                        return false;
                    }
                }
            }
            if (deleteEmptyMainEmptyFolder) {
                String dirName = dir.getName();
                boolean res = dir.delete();
                if (res) {
                    deletedFiles = deletedFiles + 1;
                    // Every successful removal bumps the counter, directories included, while
                    // filesToDelete counts only files.
                    publishProgress(String.format(context.getString(R.string.deleting_folder_content), dirName), deletedFiles + "/" + filesToDelete + " deleted.");
                }
                return res;
            } else {
                return false;
            }
        }

        /**
         * Returns File.delete's result. The name read before it is not used.
         */
        public boolean deleteFile(File file) {
            String fileName = file.getName();
            boolean res = file.delete();
            return res;
        }

        /**
         * Derives a profile name by cutting a fixed suffix from the file name, then removes
         * matching files in the same folder. The name must be at least 11 characters long when it
         * contains "_raw", or 7 otherwise, or substring throws.
         */
        public void deleteProfile(File file) {

            Log.d("deleteProfileDebug", "deleteProfile: " + file.getName());

            String profileName = "";
            String fileName = file.getName();
            boolean deleteOnlyRaw = false;

            if (fileName.contains("_raw")) {
                deleteOnlyRaw = true;
                // Keeps all but the last 11 characters. For example, a 20-character name leaves
                // its first 9.
                profileName = file.getName().substring(0, fileName.length() - 11);
                Log.d("deleteProfileDebug", "profileName: " + profileName);
            } else {
                profileName = file.getName().substring(0, fileName.length() - 7);
                Log.d("deleteProfileDebug", "profileName: " + profileName);
            }
            publishProgress(String.format(context.getString(R.string.deleting_profile), profileName), "");
            String folderUrl = file.getParent();
            Log.d("deleteProfileDebug", "folder: " + folderUrl);
            // The folder is listed once, before any deletion, and the loops below work from that
            // snapshot.
            File[] refreshedDirAfterDeleting = new File(folderUrl).listFiles();
            int deletedCounter = 0;
            // Quoting makes the name literal, and the next character must be "_" or ".". For
            // example, "line3" matches "line3.csv" and "line3_raw.x" but not "line30.csv".
            Pattern profileFiles = Pattern.compile(Pattern.quote(profileName) + "[_.].*");

            if (deleteOnlyRaw) {
                // In raw mode every file of the profile, its name followed by "_" or ".", is
                // deleted. Otherwise, names containing "_raw" are spared.
                for (File f : refreshedDirAfterDeleting) {
                    String folderFileName = f.getName();
                    if (profileFiles.matcher(folderFileName).matches()) {
                        boolean isDeleted = deleteFile(f);
                        if (isDeleted) {
                            deletedCounter++;
                        }
                    }
                }
            } else {
                for (File f : refreshedDirAfterDeleting) {
                    String folderFileName = f.getName();
                    boolean isRaw = folderFileName.contains("_raw");
                    if (profileFiles.matcher(folderFileName).matches() && !isRaw) {
                        boolean isDeleted = deleteFile(f);
                        if (isDeleted) {
                            deletedCounter++;
                        }
                    }
                }
            }


            // If nothing was deleted, no result is published, and the "deleting" status stays
            // shown until the dialog closes.
            if (deletedCounter > 0) {
                publishProgress(String.format(context.getString(R.string.deleting_profile_successful), profileName), String.format(context.getString(R.string.deleting_profile_counter), deletedCounter));
                publishProgress(String.format(context.getString(R.string.deleting_profile_successful), profileName), String.format(context.getString(R.string.deleting_profile_counter), deletedCounter));
            }
        }

        /**
         * Runs on the UI thread after the final pause. It closes the dialog and notifies the
         * caller when an interface was given.
         */
        protected void onPostExecute(Void result) {
            alertDialog.dismiss();
            if (popInterface != null) {
                popInterface.exitFromPop();
            }

            // A FilesActivity host is refreshed after modes that change files on disk. Export and
            // report-only runs skip the refresh.
            if (generateZip || deleteProfile || deleteFolder) {
                if (context.getClass().getSimpleName().equalsIgnoreCase("FilesActivity"))
                    ((FilesActivity) (context)).refresh();
            }
        }
    }


    /**
     * Counts non-directory entries recursively. An empty folder gives 0, and any path that is not
     * a directory, even one that does not exist, counts as 1.
     */
    public long countFiles(File file) {
        long result = 0;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File currentFile : files) {
                result += countFiles(currentFile);
            }
        } else {
            return 1;
        }
        return result;
    }

}
