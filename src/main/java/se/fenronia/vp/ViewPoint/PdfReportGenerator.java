/*
 * Builds a PDF field report with iText, writing every section into one static Document held in
 * doc. makePdf drives the flow: createPdf opens the file and writes the title page, then the
 * section writers append pages, and closePdf finishes the file. Every writer besides createPdf
 * expects createPdf to have opened doc first, and several read shared settings from
 * MainActivity.prmView, MainActivity.MainContext and GPS.isTspProject. Most failures inside a
 * section are logged or printed, and the report then carries on with the next section.
 */
package se.fenronia.vp.ViewPoint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import se.fenronia.vp.ViewPoint.newEngine.RadargramActivity;

public class PdfReportGenerator {

    /**
     * The document every method writes into. createPdf replaces it on each run, so two reports
     * built at the same time would share and overwrite this one field.
     */
    static Document doc;

    /**
     * Builds the whole report in a fixed order: title page, project map, marker table, marker
     * screenshots, operator map captures, operator radargram screenshots. Each section after the
     * title page starts its own page, and most sections are left out when they have nothing to
     * show. Returns false, with nothing written, when the report file could not be created.
     */
    public static boolean makePdf(CopyOnWriteArrayList<Markers.MarkerEntry> markers, CopyOnWriteArrayList<Markers.MarkerEntry> singleMarkers,
                               boolean isFt, String projectName, File pdfFolder, File autoScreenShotFolder, File operatorCapturesFolder,
                               Context context) {

        // listFiles returns null when the path is not a readable directory, so this logs whether
        // the auto screenshot folder can be listed. The folder object itself must not be null,
        // because listFiles is called on it directly.
        Log.d("pdf_debug", "autoScreenShotFolder == null : " + (autoScreenShotFolder.listFiles() == null));

        createPdf(projectName, pdfFolder, context);
        // createPdf catches its own exceptions. If the output file cannot be created, doc.open()
        // is never reached, isOpen() stays false and the report is abandoned here. A failure after
        // open still leaves doc open, so the remaining sections are still attempted.
        if (!doc.isOpen()) return false;
        Log.d("pdf_debug", "autoScreenShotFolder == null : " + (autoScreenShotFolder.listFiles() == null));
        // The project map capture comes straight after the title page, ahead of the marker tables.
        addAutoScreenshotOfMap(autoScreenShotFolder, projectName);
        //Don't write marker lists if no markers are present
        if (!markers.isEmpty()) {
            // markerOrder 0 gives one chronological table and 1 gives one table per marker type.
            // Any other value writes no marker table at all.
            switch (MainActivity.prmView.markerOrder) {
                case 0:
                    writeMarkersInOrder(markers, context.getString(R.string.pdf_report_markers));
                    break;
                case 1:
                    writeMarkers(markers, context.getString(R.string.pdf_report_markers));
                    break;
            }
        }
        //Add big images
        addAllAutoScreenShots(autoScreenShotFolder, context.getString(R.string.pdf_report_marker_screenshots), markers);
        // This section and the next both scan the same folder and split it by file name:
        // "mapcapture" here and "screenshot" next. A name containing both words would appear in
        // both sections.
        addAllOperatorMapCaptures(operatorCapturesFolder, context.getString(R.string.pdf_report_operator_map_screenshots));
        addAllOperatorScreenshots(operatorCapturesFolder, context.getString(R.string.pdf_report_operator_radargram_screenshots));
        // Closing writes out the file. The method then returns true even when a section failed
        // part way, because section errors are only logged.
        closePdf();
        return true;
    }

    /* Set the name of the final report*/
    public static String setReportName(String proj_name) {
        // The file name is the project name followed by a localized suffix and ".pdf". It is
        // resolved through MainActivity.MainContext rather than a passed-in Context.
        return proj_name + MainActivity.MainContext.getString(R.string.pdf_report_field_summary) + ".pdf";
    }


    /**
     * Instance method, unlike the rest of the class. It returns true only when a direct child of
     * folder has exactly the given name. If folder cannot be listed, listFiles gives null and the
     * result is false.
     */
    public boolean doesFileExistsInDirectory (String name, File folder){
        if (folder.listFiles() != null) {
            for (File f : folder.listFiles()) {
                if (f.getName().equals(name)) {
                    return true;
                }
            }
        }
            return false;
        }


    /*Open the pdf file and initialize parameters*/
    static public void createPdf(String proj_name, File pdf_path, Context con) {
        // Each call starts a fresh Document and drops any earlier one. The file written is
        // pdf_path plus the name from setReportName.
        doc = new Document();
        Font font;
        String pdf_filename = setReportName(proj_name);

        try {
            File pdf_file = new File(pdf_path, pdf_filename);
            // If the file cannot be created, FileNotFoundException (an IOException) jumps to the
            // catch below, before doc is opened.
            FileOutputStream f_out = new FileOutputStream(pdf_file);

            // The writer binds doc to the stream. It is not kept, because closing doc in closePdf
            // finishes the writer as well.
            PdfWriter pdf_writer = PdfWriter.getInstance(doc, f_out);
            // Strict image sequence keeps images in the order they were added. Without it, iText
            // may move an image that does not fit behind the text that follows it.
            pdf_writer.setStrictImageSequence(true);

            doc.open();
            doc.setPageSize(PageSize.A4);
            doc.addCreationDate();
            doc.addAuthor("FenroNia");
            doc.addCreator("ViewPoint");

            // Logo failures are caught here, so the title page is still written without the logo.
            try {
                // The drawable is cast to BitmapDrawable. A drawable of another kind throws
                // ClassCastException, which the generic catch absorbs.
                Bitmap bmp_fenronia_logo = ((BitmapDrawable) con.getResources().getDrawable(R.drawable.fenronia_logo, null)).getBitmap();

                // The bitmap is re-encoded as PNG in memory so iText can build an Image from
                // bytes. The quality value of 100 does not change PNG output.
                ByteArrayOutputStream stream_logo = new ByteArrayOutputStream();
                bmp_fenronia_logo.compress(Bitmap.CompressFormat.PNG, 100, stream_logo);
                Image img_fenronia_logo = Image.getInstance(stream_logo.toByteArray());

                // Fits the logo inside a 75 by 75 point box. First the width is set to 75, then
                // the height is shrunk if it is still taller than 75. Example: 300x150 becomes
                // 75x37.5 and stops there. Example: 100x400 becomes 75x300, then scaling is 75/300
                // = 0.25, giving 18.75x75.
                float scaling = 75f / img_fenronia_logo.getWidth();
                img_fenronia_logo.scaleAbsolute(75f, img_fenronia_logo.getPlainHeight() * scaling);
                if (img_fenronia_logo.getScaledHeight() > 75f) {
                    scaling = 75f / img_fenronia_logo.getScaledHeight();
                    img_fenronia_logo.scaleAbsolute(img_fenronia_logo.getScaledWidth() * scaling, 75f);
                }
                // Absolute positioning places the logo near the top right, with its top on the top
                // margin. An absolutely placed image takes no room in the text flow, which is why
                // blank chunks are added before the heading.
                img_fenronia_logo.setAbsolutePosition(doc.getPageSize().getWidth() - doc.leftMargin() - 75f, doc.getPageSize().getHeight() - doc.topMargin() - img_fenronia_logo.getScaledHeight());
                doc.add(img_fenronia_logo);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The corporate logo is optional. When no file exists at this path, this step is
            // skipped without an error.
            String path = MainActivity.parentToDataFolderPath + "/Corporate Logo/" + MainActivity.prmView.corporateLogoFileName;
            Log.d("pdf_debug", "path: " + path);
            File corporateLogoFile = new File (path);

            if (corporateLogoFile.exists()) {
                // decodeFile returns null for a file it cannot decode. compress then throws, and
                // the catch below absorbs it.
                Bitmap bmp_corporateLogo = BitmapFactory.decodeFile(corporateLogoFile.getAbsolutePath());

                try{
                    ByteArrayOutputStream stream_logo = new ByteArrayOutputStream();
                    bmp_corporateLogo.compress(Bitmap.CompressFormat.PNG, 100, stream_logo);
                    Image img_corporateLogo = Image.getInstance(stream_logo.toByteArray());

                    float scaling = 75f / img_corporateLogo.getWidth();
                    img_corporateLogo.scaleAbsolute(75f, img_corporateLogo.getPlainHeight() * scaling);
                    if (img_corporateLogo.getScaledHeight() > 75f) {
                        scaling = 75f / img_corporateLogo.getScaledHeight();
                        img_corporateLogo.scaleAbsolute(img_corporateLogo.getScaledWidth() * scaling, 75f);
                    }
                    // Placed at the top-left margin with the same 75-point box rule as the first
                    // logo.
                    img_corporateLogo.setAbsolutePosition(doc.leftMargin(), doc.getPageSize().getHeight() - doc.topMargin() - img_corporateLogo.getScaledHeight());
                    doc.add(img_corporateLogo);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            font = FontFactory.getFont(FontFactory.COURIER, 20);

            Paragraph p_head1 = new Paragraph(con.getString(R.string.pdf_report_field_data_summary), font);
            p_head1.setAlignment(Paragraph.ALIGN_CENTER);

            // Three blank lines push the heading below the absolutely placed logos, which do not
            // reserve space.
            doc.add(new Chunk("\n"));
            doc.add(new Chunk("\n"));
            doc.add(new Chunk("\n"));
            doc.add(p_head1);

            font = FontFactory.getFont(FontFactory.COURIER, 12);

            doc.add(new Chunk(" "));
            doc.add(new Chunk("\n"));
            doc.add(new Chunk("\n"));

            Paragraph p_project = new Paragraph(con.getString(R.string.pdf_report_project) + proj_name, font);
            p_project.setAlignment(Paragraph.ALIGN_LEFT);
            doc.add(p_project);
            Paragraph p_operator = new Paragraph(con.getString(R.string.pdf_report_operator) + MainActivity.prmView.operator_name, font);
            p_operator.setAlignment(Paragraph.ALIGN_LEFT);
            doc.add(p_operator);
            Paragraph p_company = new Paragraph(con.getString(R.string.pdf_report_company) + MainActivity.prmView.company_name, font);
            p_company.setAlignment(Paragraph.ALIGN_LEFT);
            doc.add(p_company);
            Paragraph p_antenna = new Paragraph(con.getString(R.string.pdf_report_antenna) + MainActivity.prmView.antennaName, font);
            p_antenna.setAlignment(Paragraph.ALIGN_LEFT);
            doc.add(p_antenna);

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            String formattedDate = df.format(Calendar.getInstance().getTime());

            // Prints the current date and time in Date's default toString form.
            Paragraph p_time = new Paragraph(con.getString(R.string.pdf_report_time) + Calendar.getInstance().getTime(), font);
            p_time.setAlignment(Paragraph.ALIGN_LEFT);
            doc.add(p_time);

            doc.add(new Chunk("\n"));
            doc.add(new Chunk("\n"));

            Font font_sub = FontFactory.getFont(FontFactory.COURIER, 12);
            Font font_disclaimer = FontFactory.getFont(FontFactory.COURIER, 11);
            String IPR_warning = con.getString(R.string.pdf_report_ipr_disclaimer);
            Paragraph p_ipr_warning = new Paragraph(IPR_warning, font_sub);
            p_ipr_warning.setAlignment(Paragraph.ALIGN_CENTER);
            doc.add(p_ipr_warning);
            drawLine();
            doc.add(new Chunk("\n"));
            doc.add(new Chunk("\n"));

            String disclaimer_statement = con.getString(R.string.pdf_report_disclaimer1) + "\n" + con.getString(R.string.pdf_report_disclaimer2) + "\n";
            Paragraph p_disclaimer = new Paragraph(disclaimer_statement, font_sub);

            doc.add(p_disclaimer);

            doc.add(new Chunk("\n"));
            doc.add(new Chunk("\n"));
        }
        catch (DocumentException de) {
            Log.e("PdfReportGenerator", "DocumentException:" + de);
        } catch (IOException ioe) {
            Log.e("PdfReportGenerator", "ioException:" + ioe);
        }
    }

    // Function to separate cell creation and content input
    private static void addTextCellToTable (String content, BaseColor color, PdfPTable table, Font font) {
        //Create a pdf cell and add content in it
        Phrase content_phrase = new Phrase(content, font);
        // Every table cell is centred. A null color leaves the cell without a background.
        PdfPCell content_pdf_cell = new PdfPCell(content_phrase);
        //Set cell alignment
        content_pdf_cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        //Set background if applicable
        if (color != null) {
            content_pdf_cell.setBackgroundColor(color);
        }
        //Add cell to table
        table.addCell(content_pdf_cell);
    }

    /**
     * Metres-to-feet factor. It is applied to computed depths when prmView.imperial is set.
     */
    static double M_2_FT = 3.280839895;
    //Writing markers to PDF in a single table. Marker IDs should be in chronological order, therefore, marker names and types are not sorted
    //and array list is read as is.
    public static void writeMarkersInOrder (CopyOnWriteArrayList<Markers.MarkerEntry> markers, String reportName) {

        Font table_header_font = new Font(Font.FontFamily.HELVETICA, 9);
        table_header_font.setStyle(Font.BOLD);
        Font table_body_font = FontFactory.getFont(FontFactory.COURIER, 8);

        try {
            PdfPTable marker_table;
            // Seven columns: ID, type, three coordinates, status and depth. Each marker row below
            // adds exactly seven cells, so rows stay aligned.
            marker_table = new PdfPTable(7);

            //Table Headers
            addTextCellToTable("ID", null, marker_table, table_header_font);
            addTextCellToTable(MainActivity.MainContext.getString(R.string.pdf_report_type), null, marker_table, table_header_font);

            // TSP projects only relabel the headers as X, Y and Z. Row values still come from
            // gpsLat, gpsLon and gpsAlt.
            if (GPS.isTspProject) {
                addTextCellToTable("X", null, marker_table, table_header_font);
                addTextCellToTable("Y", null, marker_table, table_header_font);
                addTextCellToTable("Z", null, marker_table, table_header_font);
            }else {
                addTextCellToTable(MainActivity.MainContext.getString(R.string.pdf_report_latitude), null, marker_table, table_header_font);
                addTextCellToTable(MainActivity.MainContext.getString(R.string.pdf_report_longitude), null, marker_table, table_header_font);
                addTextCellToTable(MainActivity.MainContext.getString(R.string.pdf_report_altitude), null, marker_table, table_header_font);
            }

            addTextCellToTable(MainActivity.MainContext.getString(R.string.pdf_report_status), null, marker_table, table_header_font);
            // The depth header takes its unit from getDepthUnit, inserted into the localized
            // format string.
            addTextCellToTable(String.format(MainActivity.MainContext.getString(R.string.pdf_report_target_depth), MainActivity.prmView.getDepthUnit()), null, marker_table, table_header_font);

            //Flag to not print table if no markers
            boolean hasMarkerInTable = false;

            for (Markers.MarkerEntry mrkr : markers) {
                //Get the color of the marker if it has type
                BaseColor cell_color;
                // A marker with no type, no color or an empty color string gets no background in
                // its type cell.
                if (mrkr.typeInfo != null && mrkr.typeInfo.rgbColor != null && !mrkr.typeInfo.rgbColor.isEmpty()) {
                    // rgbColor is a string Color.parseColor accepts, such as "#RRGGBB". The
                    // resulting ARGB int maps directly to BaseColor.
                    int color = Color.parseColor(mrkr.typeInfo.rgbColor);
                    cell_color = new BaseColor(color);
                }
                else {
                    cell_color = null;
                }

                //No need to compare it with typename because markers here are read dynamically
                if (mrkr.typeInfo != null && !mrkr.id.equals("")) {

                    addTextCellToTable(""+mrkr.id, null, marker_table, table_body_font);
                    addTextCellToTable(mrkr.typeInfo.standard+": "+mrkr.typeInfo.markerName, cell_color, marker_table, table_body_font);
                    // Only latitude and longitude are checked. Altitude and status are written as
                    // they are whenever both are present; otherwise all four cells show "-".
                    if (mrkr.gpsLat != null && mrkr.gpsLon != null) {
                            addTextCellToTable(mrkr.gpsLat, null, marker_table, table_body_font);
                            addTextCellToTable(mrkr.gpsLon, null, marker_table, table_body_font);
                            addTextCellToTable(mrkr.gpsAlt, null, marker_table, table_body_font);
                            addTextCellToTable(mrkr.gpsStatus, null, marker_table, table_body_font);
                    } else {
                            addTextCellToTable("-", null, marker_table, table_body_font);
                            addTextCellToTable("-", null, marker_table, table_body_font);
                            addTextCellToTable("-", null, marker_table, table_body_font);
                            addTextCellToTable("-", null, marker_table, table_body_font);
                    }
                    //Instead of writing markers.depth, depth is computed using the marker sample.
                    double markerDepth = MainActivity.prmView.calculateDepth(MainActivity.prmView.soilVelocity, mrkr.sample, 0) *
                            (MainActivity.prmView.imperial ? M_2_FT : 1);
                    // Rounds to two decimals. Example: 1.23456 m gives round(123.456) = 123, then
                    // 1.23. In imperial, 1.23456 × 3.2808 ≈ 4.0504 gives 4.05.
                    double downwardScanInDistance = markerDepth;
                    markerDepth = Math.round(downwardScanInDistance * 100);
                    markerDepth /= 100;

                    addTextCellToTable(String.valueOf(markerDepth), null, marker_table, table_body_font);

                    //Allows printing of the table
                    hasMarkerInTable = true;
                }
            }

            // The page break and title are added only when at least one row was written. A list
            // whose markers all lack a type or id therefore adds nothing.
            if (hasMarkerInTable) {
                //Add title for markers section
                Font markTitleFont = FontFactory.getFont(FontFactory.COURIER, 12);
                Paragraph p_title = new Paragraph(reportName, markTitleFont);
                p_title.setAlignment(Paragraph.ALIGN_CENTER);
                doc.newPage();
                doc.add(p_title);
                drawLine();
                doc.add(new Chunk("\n"));
                doc.add(new Chunk("\n"));

                doc.add(marker_table);

                doc.add(new Chunk("\n"));
                doc.add(new Chunk("\n"));
            }
        } catch (DocumentException de) {
            de.printStackTrace();
            Log.d("MarkerDebug: ", "error when writing markers to pdf");
        }
    }

    //Writing markers to PDF grouped by marker type.
    public static void writeMarkers(CopyOnWriteArrayList<Markers.MarkerEntry> markers, String reportName) {

        Font markTitleFont = FontFactory.getFont(FontFactory.COURIER, 12);
        Paragraph p_title = new Paragraph(reportName, markTitleFont);
        p_title.setAlignment(Paragraph.ALIGN_CENTER);

        try {
            // Unlike the chronological writer, this always starts a page with the title, even when
            // no type table follows.
            doc.newPage();
            doc.add(p_title);
            drawLine();
            doc.add(new Chunk("\n"));
            doc.add(new Chunk("\n"));

            //Add a table for every marker type of the selected marker standard along with data
            for (Markers.MarkerType mt_type: MainActivity.mrk.standardFiles.get(RadargramActivity.markerStandardFileIndex).markerTypes) {

                PdfPTable marker_table;
                // Six columns, because the type is named in a header row spanning all six instead
                // of in a column.
                marker_table = new PdfPTable(6);
                //Header cell for marker type
                PdfPCell header_cell = new PdfPCell(new Phrase(mt_type.markerInfo + " (" + mt_type.markerName + ") (" + mt_type.standard + ")"));
                header_cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                header_cell.setColspan(6);
                //Calculate BaseColor for each cell
                if (!mt_type.rgbColor.isEmpty()) {
                    int color = Color.parseColor(mt_type.rgbColor);
                    BaseColor cellColor = new BaseColor(color);
                    header_cell.setBackgroundColor(cellColor);
                }

                marker_table.addCell(header_cell);
                //Add columns to the table
                PdfPCell idHeader = new PdfPCell(new Phrase("ID"));
                idHeader.setHorizontalAlignment(Element.ALIGN_CENTER);
                marker_table.addCell(idHeader);
                //In case of x y and z readings
                if (GPS.isTspProject) {
                    PdfPCell xHeader = new PdfPCell(new Phrase("X"));
                    xHeader.setHorizontalAlignment(Element.ALIGN_CENTER);
                    marker_table.addCell(xHeader);
                    PdfPCell yHeader = new PdfPCell(new Phrase("Y"));
                    yHeader.setHorizontalAlignment(Element.ALIGN_CENTER);
                    marker_table.addCell(yHeader);
                    PdfPCell zHeader = new PdfPCell(new Phrase("Z"));
                    zHeader.setHorizontalAlignment(Element.ALIGN_CENTER);
                    marker_table.addCell(zHeader);
                    //In case of Lat Lng
                } else {
                    PdfPCell latHeader = new PdfPCell(new Phrase(MainActivity.MainContext.getString(R.string.pdf_report_latitude)));
                    latHeader.setHorizontalAlignment(Element.ALIGN_CENTER);
                    marker_table.addCell(latHeader);
                    PdfPCell lngHeader = new PdfPCell(new Phrase(MainActivity.MainContext.getString(R.string.pdf_report_longitude)));
                    lngHeader.setHorizontalAlignment(Element.ALIGN_CENTER);
                    marker_table.addCell(lngHeader);
                    PdfPCell altHeader = new PdfPCell(new Phrase(MainActivity.MainContext.getString(R.string.pdf_report_altitude)));
                    altHeader.setHorizontalAlignment(Element.ALIGN_CENTER);
                    marker_table.addCell(altHeader);
                }
                PdfPCell statusHeader = new PdfPCell(new Phrase(MainActivity.MainContext.getString(R.string.pdf_report_status)));
                statusHeader.setHorizontalAlignment(Element.ALIGN_CENTER);
                marker_table.addCell(statusHeader);
                PdfPCell depthHeader = new PdfPCell(new Phrase(String.format(MainActivity.MainContext.getString(R.string.pdf_report_target_depth), MainActivity.prmView.getDepthUnit())));
                depthHeader.setHorizontalAlignment(Element.ALIGN_CENTER);
                marker_table.addCell(depthHeader);
                //Check if any marker has that type
                Boolean hasMarkerInTable = false;

                for (Markers.MarkerEntry mrkr : markers) {
                    // Markers are matched to the type by markerName alone, so the same name in
                    // another standard also matches.
                    if (mrkr.typeInfo != null && mrkr.typeInfo.markerName.equals(mt_type.markerName) && !mrkr.id.equals("")) {
                        //Add its information to the table
                        PdfPCell idValue = new PdfPCell(new Phrase("" + mrkr.id));
                        idValue.setHorizontalAlignment(Element.ALIGN_CENTER);
                        marker_table.addCell(idValue);
                        //If has X Y
                        if (mrkr.gpsLat != null && mrkr.gpsLon != null) {
                            PdfPCell latValue = new PdfPCell(new Phrase(mrkr.gpsLat));
                            latValue.setHorizontalAlignment(Element.ALIGN_CENTER);
                            marker_table.addCell(latValue);
                            PdfPCell lngValue = new PdfPCell(new Phrase(mrkr.gpsLon));
                            lngValue.setHorizontalAlignment(Element.ALIGN_CENTER);
                            marker_table.addCell(lngValue);
                            PdfPCell altValue = new PdfPCell(new Phrase(mrkr.gpsAlt));
                            altValue.setHorizontalAlignment(Element.ALIGN_CENTER);
                            marker_table.addCell(altValue);
                            PdfPCell statValue = new PdfPCell(new Phrase(mrkr.gpsStatus));
                            statValue.setHorizontalAlignment(Element.ALIGN_CENTER);
                            marker_table.addCell(statValue);
                        }
                        //If no X Y
                        else {
                            PdfPCell latValue = new PdfPCell(new Phrase("-"));
                            latValue.setHorizontalAlignment(Element.ALIGN_CENTER);
                            marker_table.addCell(latValue);
                            PdfPCell lngValue = new PdfPCell(new Phrase("-"));
                            lngValue.setHorizontalAlignment(Element.ALIGN_CENTER);
                            marker_table.addCell(lngValue);
                            PdfPCell altValue = new PdfPCell(new Phrase("-"));
                            altValue.setHorizontalAlignment(Element.ALIGN_CENTER);
                            marker_table.addCell(altValue);
                            PdfPCell statValue = new PdfPCell(new Phrase("-"));
                            statValue.setHorizontalAlignment(Element.ALIGN_CENTER);
                            marker_table.addCell(statValue);
                        }
                        //And the depth
                        PdfPCell depthValue = new PdfPCell(new Phrase(mrkr.depth));
                        depthValue.setHorizontalAlignment(Element.ALIGN_CENTER);
                        marker_table.addCell(depthValue);
                        //This table will be written to pdf later
                        hasMarkerInTable = true;
                    }
                }
                // Tables for types with no markers are dropped, so the section can end up as only
                // its title.
                if (hasMarkerInTable) {
                    doc.add(marker_table);
                    doc.add(new Chunk("\n"));
                    doc.add(new Chunk("\n"));
                }
            }

        } catch (DocumentException de) {
            de.printStackTrace();
            Log.d("MarkerDebug: ", "error when writing markers to pdf");
        }
    }

    /*Function to draw horizontal line in between text*/
    public static void drawLine() {
        // A LineSeparator inside a Chunk draws a rule across the line. The color is black with
        // alpha 68 of 255, which renders as a light grey.
        LineSeparator line = new LineSeparator();
        line.setLineColor(new BaseColor(0, 0, 0, 68));
        try {
            doc.add(new Chunk(line));
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    //The function adds the automatically stored screenshot of the map to the pdf so that the user has a history of the markers when
    //the report is generated.
    public static void addAutoScreenshotOfMap(File autoScreenShotFolder, String projectName) {

        Image img = null;
        //This part loads the img bitmap from the projectName_auto_project_mapcapture.jpg.
        for (File f : autoScreenShotFolder.listFiles()) {
            // Only the file named exactly projectName + "_auto_project_mapcapture.jpg" is used.
            if (f.getName().equals(projectName + "_auto_project_mapcapture.jpg")) {
                try {
                    // If loading fails, img stays null. The loop still stops at the first name
                    // match, and the section is skipped.
                    img = Image.getInstance(f.getAbsolutePath());
                } catch (BadElementException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                //once it is found, break the loop
                break;
            }
        }
        // If the img bitmap is not null the following code is going to be executed.
        if (img != null) {
            try {
                Font markersFont = FontFactory.getFont(FontFactory.COURIER, 12);
                Paragraph p_marks_title = new Paragraph(MainActivity.MainContext.getString(R.string.pdf_report_project_map),markersFont);
                p_marks_title.setAlignment(Paragraph.ALIGN_CENTER);

                doc.newPage();
                doc.add(p_marks_title);
                drawLine();
                doc.add(new Chunk("\n"));
                doc.add(new Chunk("\n"));

                PdfPTable pdf_table;
                pdf_table = new PdfPTable(1);
                // The true flag fits the image to the cell, which here is the full width of the
                // one-column table.
                PdfPCell content_pdf_cell = new PdfPCell(img, true);
                content_pdf_cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                pdf_table.addCell(content_pdf_cell);
                // The project name is set below the image as a borderless caption.
                PdfPCell captionCell = new PdfPCell(new Phrase(projectName));
                captionCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                captionCell.setBorder(PdfPCell.NO_BORDER);
                pdf_table.addCell(captionCell);

                doc.add(pdf_table);

            } catch (DocumentException e) {
                e.printStackTrace();
            }
        }
    }
    /*Add all the map captures taken by the operator*/
    public static void addAllOperatorMapCaptures(File screenshotFolder, String reportCaption) {

        // Find all the images from screenshotFolder which are stored by user during his measurement and add them to pdf

        Font operatorFont = FontFactory.getFont(FontFactory.COURIER, 12);
        Paragraph p_title = new Paragraph(reportCaption, operatorFont);
        p_title.setAlignment(Paragraph.ALIGN_CENTER);

        try {
            // listFiles is iterated without a null check, so the folder must exist and be
            // listable.
            File[] files = screenshotFolder.listFiles();
            //Use TreeMap to store in Alphabetical order.
            TreeMap<String, String> filePaths = new TreeMap<String, String>();
            for (File f : files) {
                // Case-sensitive substring match anywhere in the file name.
                if (f.getName().contains("mapcapture")) {
                    Log.d("screenshot_debug","f.getName(): found" + f.getName());
                    filePaths.put(f.getName(), f.getAbsolutePath());
                }
            }
            if (!filePaths.isEmpty()) {
                doc.newPage();
                doc.add(p_title);
                drawLine();
                doc.add(new Chunk("\n"));
                doc.add(new Chunk("\n"));

                PdfPTable pdf_table;
                pdf_table = new PdfPTable(1);
                //loop through all screenshots to be added in pdf
                for (Map.Entry<String, String> entry: filePaths.entrySet()) {
                File f = new File(entry.getValue());
                // Each image is wrapped in its own table and added straight to doc, followed by a
                // blank line. Images therefore flow one below another across pages.
                try {
                    Image img = Image.getInstance(f.getAbsolutePath());
                    PdfPTable fileCaptionTable = new PdfPTable(1);
                    fileCaptionTable.addCell(img);
                    PdfPTable outerTable = new PdfPTable(1);
                    outerTable.addCell(fileCaptionTable);
                    doc.add(outerTable);
                    doc.add(new Chunk("\n"));
                    Log.d("screenshot_debug","added");
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("screenshot_debug","screenshot not found");
                }
            }
            }
        } catch (DocumentException de) {
            de.printStackTrace();
        }
    }
    /*Add all the images for operator screenshot of radargram*/
    public static void addAllOperatorScreenshots(File screenshotFolder, String reportCaption) {

        Font operatorFont = FontFactory.getFont(FontFactory.COURIER, 12);
        Paragraph p_title = new Paragraph(reportCaption, operatorFont);
        p_title.setAlignment(Paragraph.ALIGN_CENTER);

        try {
            // Same listing precondition as the map captures: the folder must exist and be
            // listable.
            File[] files = screenshotFolder.listFiles();
            TreeMap<String, String> filePaths = new TreeMap<String, String> ();
            for (File f : files) {
                // Selects files whose name contains "screenshot", case-sensitive, sorted by name
                // through the TreeMap.
                if (f.getName().contains("screenshot")) {
                    Log.d("screenshot_debug","f.getName(): found" + f.getName());
                    filePaths.put(f.getName(), f.getAbsolutePath());
                }
            }
            if (!filePaths.isEmpty()) {
                doc.newPage();
                doc.add(p_title);
                drawLine();
                doc.add(new Chunk("\n"));
                doc.add(new Chunk("\n"));

                PdfPTable pdf_table;
                pdf_table = new PdfPTable(1);

                for (Map.Entry<String, String> entry: filePaths.entrySet()) {
                    File f = new File(entry.getValue());
                    // Each screenshot goes into its own table and is added directly, followed by a
                    // blank line.
                    try {
                        Image img = Image.getInstance(f.getAbsolutePath());
                        PdfPTable fileCaptionTable = new PdfPTable(1);
                        fileCaptionTable.addCell(img);
                        PdfPTable outerTable = new PdfPTable(1);
                        outerTable.addCell(fileCaptionTable);
                        doc.add(outerTable);
                        doc.add(new Chunk("\n"));
                    Log.d("screenshot_debug","added");
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d("screenshot_debug","screenshot not found");
                    }
                }
            }
        } catch (DocumentException de) {
            de.printStackTrace();
        }
    }

    /*Add all the images for automatically taken screenshot after add marker is pressed in radargram*/
    public static void addAllAutoScreenShots(File screenshotFolder, String reportCaption, CopyOnWriteArrayList<Markers.MarkerEntry> markerList) {

        Font operatorFont = FontFactory.getFont(FontFactory.COURIER, 12);
        Paragraph p_title = new Paragraph(reportCaption, operatorFont);
        p_title.setAlignment(Paragraph.ALIGN_CENTER);

        // Counts the images actually placed in the grid. The section and its page are added only
        // when this is above zero.
        int imageNumber = 0;
        try {
            PdfPTable pdf_table;
            // Two-column grid, so the marker screenshots are laid out two per row.
            pdf_table = new PdfPTable(2);

            for (Markers.MarkerEntry mrkr : markerList) {
                if (!mrkr.id.equals("")) {
                    // The screenshot for a marker is expected at the folder path plus "/" + id +
                    // ".jpg". Markers with an empty id are skipped.
                    File f = new File(screenshotFolder.getAbsolutePath() + "/" + mrkr.id + ".jpg");
                    try {
                        Image img = Image.getInstance(f.getAbsolutePath());
                        PdfPTable fileCaptionTable = new PdfPTable(1);
                        fileCaptionTable.addCell(img);
                        // Each image is captioned by the localized mark-id format filled with the
                        // marker id, in a borderless cell.
                        PdfPCell authorTextCell = new PdfPCell(new Phrase(String.format(MainActivity.MainContext.getString(R.string.pdf_report_mark_id), mrkr.id)));
                        authorTextCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        authorTextCell.setBorder(PdfPCell.NO_BORDER);
                        fileCaptionTable.addCell(authorTextCell);

                        pdf_table.addCell(fileCaptionTable);
                        // The counter only rises after the image has loaded, so a missing file
                        // leaves no empty slot in the grid.
                        imageNumber++;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d("screenshot_debug","screenshot not found");
                    }
                }
            }
            if (imageNumber > 0) {
                doc.newPage();
                doc.add(p_title);
                drawLine();
                doc.add(new Chunk("\n"));
                doc.add(new Chunk("\n"));
                // iText does not render an incomplete final row, so an odd count is padded with an
                // empty cell. Example: 3 images become 4 cells in 2 rows, and the third image
                // still shows.
                if (imageNumber % 2 != 0) {
                    pdf_table.addCell("");
                }
                doc.add(pdf_table);
            }
        } catch (DocumentException de) {
            de.printStackTrace();
        }
    }
    public static void printImage(Image img, String caption, String authorNCompany, float percentSize) {
        Font img_font = FontFactory.getFont(FontFactory.COURIER, 8);

        // maxImageWidth is the scale percentage at which the image exactly fills the width between
        // the margins. Example: with 523 points between the margins and an image 1046 wide, it is
        // 50. A percentSize of 0.5 then scales to 25%, about 261.5 points.
        float maxImageWidth = (doc.getPageSize().getWidth() - doc.leftMargin() - doc.rightMargin() - 0) / img.getWidth() * 100;
        img.scalePercent(maxImageWidth * percentSize);
        img.setAlignment(Image.MIDDLE);

        Paragraph p_caption = new Paragraph(caption, img_font);
        p_caption.setAlignment(Paragraph.ALIGN_CENTER);

        Paragraph p_author_name = new Paragraph(authorNCompany, img_font);
        p_author_name.setAlignment(Paragraph.ALIGN_CENTER);
        try {
            doc.add(img);
            doc.add(p_caption);
            doc.add(p_author_name);
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    /*Close PDF document*/
    public static void closePdf() {
        // Closing finishes the PDF and, through the writer, closes the file stream. It must come
        // after every add, because doc cannot take more content once closed.
        doc.close();
    }

}
