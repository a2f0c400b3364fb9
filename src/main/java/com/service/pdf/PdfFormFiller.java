/*
 * Fills AcroForm fields of a PDF with iText and writes the result in one of two ways: straight to
 * a file in a target folder (fillToOutput) or into an in-memory buffer (prepareBuffered). A buffer
 * can later be saved, or merged with other buffers into one file by mergeDocuments. An instance
 * holds one reader, at most one stamper and its destination stream. One of load, loadPath,
 * prepareBuffered or fillToOutput must succeed before the field methods run, since they all use
 * acroFields. When a form's AcroForm dictionary lists no fields, its page annotations are
 * registered as fields first, and closeResources releases everything.
 */
package com.service.pdf;

import com.service.meetingschedule.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSmartCopy;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import app.export.FileExportUtils;
import app.export.FileExportUtils.ExportTarget;
import com.service.common.CommonHelper;
import util.ErrorReporter;
import util.StringUtils;

public class PdfFormFiller {
    public Context context;
    /**
     * Set by ensureFormFields when page annotations were appended to the in-memory field list, so
     * the loaded document differs from the file it came from.
     */
    boolean fieldsAdded;

    private PdfReader reader = null;
    private PdfStamper stamper = null;
    /**
     * Stream opened in a destination folder by fillToOutput or saveBufferTo; closeResources closes
     * it and then deletes the target's temporary file.
     */
    private OutputStream outputStream = null;
    /**
     * In-memory PDF output of prepareBuffered; saveBufferTo and mergeDocuments read it only after
     * the stamper is closed.
     */
    private ByteArrayOutputStream buffer = null;
    private AcroFields acroFields;
    /**
     * Assigned only after the file passes isFileUsable; reportProblem takes its name for the saved
     * copy.
     */
    private ExportTarget sourceFile;
    /**
     * Set when output goes to a folder. Null means the filler works only in memory, which is how
     * reportProblem decides to save a copy.
     */
    private ExportTarget targetFile;

    public PdfFormFiller(Activity activity) {
        context = activity;
    }

    /**
     * An empty target shows a no-file message and fails; otherwise the target checks its own
     * readability, with true as the second argument.
     */
    public static boolean isFileUsable(Context context, ExportTarget file) {
        if (file.isEmpty()) {
            ErrorReporter.showMessage(context, R.string.noFileSelected);
            return false;
        }
        return file.checkReadable(context, true);
    }

    private boolean setSourceIfUsable(ExportTarget source) {
        if (isFileUsable(context, source)) {
            sourceFile = source;
            return true;
        } else {
            return false;
        }
    }

    private static String outputFileName(String tag) {
        return FileExportUtils.sanitizeFileName(tag).concat(".pdf");
    }

    /**
     * Returns whether the loaded document has form fields, registering them if needed. A document
     * with no AcroForm dictionary fails. If the dictionary exists but lists no fields, every
     * annotation on every page (numbered from 1) is appended to its Fields array, which is created
     * if absent, and fieldsAdded becomes true. A document whose pages carry no annotations still
     * fails, and every failure shows the no-fields dialog.
     */
    private boolean ensureFormFields(ExportTarget exportTarget) {
        fieldsAdded = false;
        PdfDictionary acroForm = reader.getCatalog().getAsDict(PdfName.ACROFORM);
        boolean hasFormFields = false;
        if (acroForm != null) {
            hasFormFields = !reader.getAcroFields().getFields().isEmpty();
            if (!hasFormFields) {
                // register the page annotations as form fields
                PdfArray fields = acroForm.getAsArray(PdfName.FIELDS);
                if (fields == null) {
                    fields = new PdfArray();
                    acroForm.put(PdfName.FIELDS, fields);
                }
                for (int i = 1; i <= reader.getNumberOfPages(); ++i) {
                    PdfDictionary pageDict = reader.getPageN(i);
                    if (pageDict != null) {
                        PdfArray annots = pageDict.getAsArray(PdfName.ANNOTS);
                        if (annots != null) {
                            for (int j = 0; j < annots.size(); ++j) {
                                fields.add(annots.getAsIndirectObject(j));
                                hasFormFields = true;
                            }
                        }
                    }
                }
                fieldsAdded = true;
            }
        }

        if (!hasFormFields) {
            showErrorDialog(exportTarget);
            return false;
        }
        return true;
    }

    /**
     * Closing the stamper completes the stamped PDF in its stream. Nulling it makes a second call
     * a no-op; failures are logged, and false tells that the stream holds no complete PDF.
     */
    private boolean closeStamper() {
        try {
            if (stamper != null) {
                stamper.close();
                stamper = null;
            }
            return true;
        } catch (Exception e) {
            ErrorReporter.logException(e, context);
            return false;
        }
    }

    /**
     * Loads a font bundled under assets with Identity-H encoding and embedded in the output, used
     * as a substitution font when field appearances are generated.
     */
    private BaseFont loadFont() throws DocumentException, IOException {
        return BaseFont.createFont("assets/Kelvinch-Roman.otf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
    }

    private ByteArrayOutputStream getBuffer() {
        return buffer;
    }

    /**
     * Every filler must come from prepareBuffered, which sets its buffer. Returns false on any
     * exception, in which case the output stream is closed and the remaining filler closes are
     * skipped.
     */
    public static boolean mergeDocuments(Context context,
                                         ExportTarget targetFile,
                                         String tag, ArrayList<PdfFormFiller> fillers) {
        // Declared outside the try so the catch can close it when copying fails partway.
        OutputStream mergeStream = null;
        try {
            Document document = new Document();

            mergeStream = targetFile.openOutputStream2(context, outputFileName(tag));
            PdfCopy mergeCopy = new PdfSmartCopy(document, mergeStream);

            document.open();
            int i = 1;
            for (PdfFormFiller filler : fillers) {
                // The suffix is the filler's position in the list, starting at 1. It keeps equal
                // field names from different fillers apart in the merged file; for example, Name
                // in the second filler becomes Name_2.
                filler.renameFieldsWithSuffix(i);

                // The buffer holds a complete PDF only after the stamper is closed, so this must
                // come before reading it.
                filler.closeStamper();     //   finalize form

                ByteArrayOutputStream buffer = filler.getBuffer();
                // The finished bytes are parsed again so the smart copy can append their pages;
                // each filler is closed as soon as its pages are copied.
                PdfReader db = new PdfReader(buffer.toByteArray());
                mergeCopy.addDocument(db);

                db.close();
                filler.closeResources();
                i++;
            }

            // Closing the copy and then the document completes the merged file; the target's
            // temporary file is deleted only on this success path.
            mergeCopy.close();
            document.close();
            targetFile.deleteTemp(context);
            return true;
        } catch (Exception e) {
            ErrorReporter.logException(e, context);
            FileExportUtils.closeQuietly(mergeStream);
        }
        return false;
    }

    /**
     * Opens the source, makes sure it has form fields, and attaches a stamper that writes to
     * destStream. Field appearances are generated when values are set, with the bundled font as a
     * substitute when useFont is true. Returns true only when the stamper is ready and fields
     * exist. A missing file shows a not-found error and other failures are logged; any reader or
     * stamper already created is released by closeResources.
     */
    private boolean fillAndStamp(ExportTarget sourceFile,
                                 boolean useFont, OutputStream destStream) {
        try {
            reader = new PdfReader(sourceFile.openInputStream2(context));
            if (ensureFormFields(sourceFile)) {
                stamper = new PdfStamper(reader, destStream);
                acroFields = stamper.getAcroFields();
                if (hasFields()) {
                    acroFields.setGenerateAppearances(true);
                    if (useFont) {
                        acroFields.addSubstitutionFont(loadFont());
                    }
                    return true;
                } else {
                    showErrorDialog(sourceFile);
                }
            }
        } catch (FileNotFoundException e) {
            ErrorReporter.showError(context, R.string.fileNotFound);
        } catch (Exception e) {
            ErrorReporter.logException(e, context);
        }
        return false;
    }

    /**
     * The names are copied into an array first because renameField changes the field map that the
     * key set is a view of. With index 3, Date becomes Date_3.
     */
    public void renameFieldsWithSuffix(int index) {
        Set<String> keys = acroFields.getFields().keySet();
        String[] oldFieldNames = keys.toArray(new String[0]);

        for (String oldFieldName : oldFieldNames) {
            String newFieldName = oldFieldName + "_" + index;
            acroFields.renameField(oldFieldName, newFieldName);
        }
    }

    /**
     * Posted to the UI thread so it can be called from any thread; the dialog is titled with the
     * file name, and with a non-Activity context nothing is shown.
     */
    void showErrorDialog(final ExportTarget exportTarget) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(context)
                            .setTitle(exportTarget.getName2(context))
                            .setIcon(CommonHelper.getAlertIcon(context))
                            .setMessage(R.string.noFormFields)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            });
        }
    }

    /**
     * Does nothing unless a stamper is open. Each text field gets its own name as its value, so
     * the saved copy shows where each field sits. In buffered mode that copy goes to the export
     * folder with the NotRecognized_ prefix. All resources are then closed, and the user is asked
     * whether to send a report carrying the message and the target's result uri.
     */
    public void reportProblem(final String message) {
        if (stamper == null) {
            return;
        }
        normalizeFields();

        if (targetFile == null) {
            //  store the unrecognized document in the export folder
            saveBufferTo(FileExportUtils.getExportXlsFolder(context), "NotRecognized_".concat(sourceFile.getName2(context)));
        }

        closeResources();

        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.reportProblem)
                            .setMessage(StringUtils.joinLines(context, R.string.formNotRecognized,
                                    R.string.reportProblemQuestion))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        ErrorReporter.sendEmail(context, R.string.reportProblem,
                                                StringUtils.append(context.getString(R.string.reportProblem),
                                                        " (".concat(ErrorReporter.getAppVersion(context)).concat(")")),
                                                context.getString(R.string.formNotRecognized)
                                                        + " (" + message + ")",
                                                getUri(), "feedback@app.example");
                                    } catch (Exception e) {
                                        ErrorReporter.logException(e, context);
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                }
            });
        }
    }

    /**
     * Closes the stamper first, because closing it writes the PDF from the reader; then the
     * reader, the folder stream with its temporary file, and the buffer follow. Each reference is
     * nulled, so a repeated call does nothing more. A failure in a later step is logged and skips
     * the steps after it.
     */
    public void closeResources() {
        try {
            closeStamper();

            if (reader != null) {
                reader.close();
                reader = null;
            }

            if (outputStream != null) {
                FileExportUtils.closeQuietly(outputStream);
                outputStream = null;
                targetFile.deleteTemp(context);
            }

            if (buffer != null) {
                FileExportUtils.closeQuietly(buffer);
                buffer = null;
            }
        } catch (Exception e) {
            ErrorReporter.logException(e, context);
        }
    }

    /**
     * Matches the exact current name, so after renameFieldsWithSuffix only the suffixed names are
     * found.
     */
    public boolean hasField(Object tag) {
        return acroFields.getFields().containsKey(tag);
    }

    /**
     * Empty names return false. For a check field it picks an appearance state: the only one if
     * there is just one, otherwise the second, unless the first is not Off and the second is not
     * Yes. For example, [Off, Yes] gives Yes, [On, Yes] gives Yes, and [On, Off] gives On. A check
     * field without states returns false, and any other field is set to the empty string.
     */
    public boolean fillField(String field, boolean isCheck) throws DocumentException, IOException {
        if (StringUtils.isEmpty(field))
            return false;
        if (isCheck) {
            String[] states = getStates(field);
            if (states != null && states.length > 0) {
                String state;
                if (states.length == 1)
                    state = states[0];
                else if (!StringUtils.isEqual(states[0], "Off") && !StringUtils.isEqual(states[1], "Yes"))
                    state = states[0];
                else
                    state = states[1];

                acroFields.setField(field, state, true);
                return true;
            }
            return false;
        }
        acroFields.setField(field, "");
        return true;
    }

    public String[] getStates(String field) {
        return acroFields.getAppearanceStates(field);
    }

    /**
     * Uses targetFile, which only fillToOutput and saveBufferTo set.
     */
    public Uri getUri() {
        return targetFile.getResultUri();
    }

    public boolean hasFields() {
        return !acroFields.getFields().isEmpty();
    }

    /**
     * Buffered mode: output goes to a new in-memory buffer that this filler owns until
     * saveBufferTo, mergeDocuments or closeResources releases it.
     */
    public boolean prepareBuffered(ExportTarget sourceFile, boolean useFont) {
        if (setSourceIfUsable(sourceFile)) {
            buffer = new ByteArrayOutputStream();
            return fillAndStamp(sourceFile, useFont, buffer);
        }
        return false;
    }

    /**
     * Folder mode: the output file, named from fileTag plus .pdf, is opened in destFolder before
     * the source is parsed. A null stream returns false, and the stream stays open until
     * closeResources.
     */
    public boolean fillToOutput(ExportTarget sourceFile,
                                boolean useFont,
                                ExportTarget destFolder,
                                String fileTag) {
        try {
            if (setSourceIfUsable(sourceFile)) {
                targetFile = destFolder;
                outputStream = destFolder.openOutputStream2(context, outputFileName(fileTag));

                if (outputStream != null) {
                    return fillAndStamp(sourceFile, useFont, outputStream);
                }
            }
        } catch (Exception e) {
            ErrorReporter.logException(e, context);
        }
        return false;
    }

    public boolean loadFile(File file) {
        return loadPath(file.getAbsolutePath());
    }

    /**
     * No stamper is created here; acroFields is taken from the reader, for inspecting fields or
     * for saveToFile.
     */
    public boolean loadPath(String filename) {
        try {
            reader = new PdfReader(filename);
            if (ensureFormFields(new ExportTarget(filename))) {
                acroFields = reader.getAcroFields();
                return true;
            }
        } catch (Exception e) {
            ErrorReporter.logException(e, context);
        }
        return false;
    }

    /**
     * Targets with a Uri are read through the content resolver, and the stream and descriptor are
     * closed on every path; other targets are read from their file path.
     */
    public boolean load(ExportTarget exportTarget) {
        if (exportTarget.hasUri()) {
            ParcelFileDescriptor inputDescr = null;
            FileInputStream inputStream = null;
            try {
                inputDescr = context.getContentResolver().openFileDescriptor(exportTarget.getUri2(), "r");
                if (inputDescr != null) {
                    inputStream = new FileInputStream(inputDescr.getFileDescriptor());
                    reader = new PdfReader(inputStream);

                    if (ensureFormFields(exportTarget)) {
                        acroFields = reader.getAcroFields();
                        return true;
                    }
                }
            } catch (Exception e) {
                ErrorReporter.logException(e, context);
            } finally {
                FileExportUtils.closeQuietly(inputStream);
                FileExportUtils.closeDescriptor(inputDescr);
            }
            return false;
        }
        return loadFile(exportTarget.getFile());
    }

    /**
     * Sets each text field's value to its own name and leaves other field types unchanged; errors
     * are logged, not thrown.
     */
    public void normalizeFields() {
        try {
            Map<String, AcroFields.Item> fields = acroFields.getFields();
            for (String fieldName : fields.keySet()) {
                System.out.println(fieldName);
                final int fieldType = acroFields.getFieldType(fieldName);
                switch (fieldType) {
                    case AcroFields.FIELD_TYPE_CHECKBOX: {
                        final AcroFields.Item field = acroFields.getFieldItem(fieldName);
                        break;
                    }
                    case AcroFields.FIELD_TYPE_COMBO: {
                        final AcroFields.Item field = acroFields.getFieldItem(fieldName);
                        break;
                    }
                    case AcroFields.FIELD_TYPE_TEXT:
                        acroFields.setField(fieldName, fieldName);
                        break;
                }
            }
        } catch (Exception e) {
            ErrorReporter.logException(e, context);
        }
    }

    /**
     * Completes the buffered PDF by closing the stamper, then copies it into a new file in
     * destFolder. The buffer is released in every case, so this works once per prepareBuffered.
     * The output stream and targetFile are kept for closeResources.
     */
    public boolean saveBufferTo(ExportTarget destFolder, String fileTag) {
        try {
            // If closing fails, the stamper reference is dropped so later cleanup does not try to
            // close it again.
            if (!closeStamper()) {
                stamper = null;
                return false;
            }

            targetFile = destFolder;
            outputStream = destFolder.openOutputStream2(context, outputFileName(fileTag));
            buffer.writeTo(outputStream);
        } catch (FileNotFoundException e) {
            ErrorReporter.logException(e, context);
            return false;
        } catch (IOException e) {
            ErrorReporter.logException(e, context);
            return false;
        } finally {
            FileExportUtils.closeQuietly(buffer);
            buffer = null;
        }
        return true;
    }

    /**
     * Works only for targets with a file path when storage permission is granted; any other case
     * returns false. A new stamper over the loaded reader writes the document, including any
     * registered annotation fields, into a local buffer. Building the whole PDF in memory first
     * leaves the target file untouched until the output is complete. Exceptions and Error
     * throwables are logged and return false.
     */
    public boolean saveToFile(ExportTarget exportTarget) {
        if (exportTarget.hasPath() && CommonHelper.hasStoragePermission(context)) {
            OutputStream outputStream = null;
            ByteArrayOutputStream buffer = null;
            try {
                buffer = new ByteArrayOutputStream();
                stamper = new PdfStamper(reader, buffer);

                if (!closeStamper()) {
                    stamper = null;
                    return false;
                }

                outputStream = new FileOutputStream(exportTarget.getFile());

                buffer.writeTo(outputStream);
                return true;
            } catch (Error e) {
                ErrorReporter.logError(e, context);
            } catch (Exception e) {
                ErrorReporter.logException(e, context);
            } finally {
                FileExportUtils.closeQuietly(outputStream);
                FileExportUtils.closeQuietly(buffer);
            }
        }
        return false;
    }

    /**
     * Writes the number as decimal text. A non-null size sets the textsize property first so the
     * generated appearance uses it, and empty names are skipped.
     */
    public void setFieldInt(String field, int value, Float size) throws DocumentException, IOException {
        if (!StringUtils.isEmpty(field)) {
            if (size != null) {
                acroFields.setFieldProperty(field, "textsize", size, null);
            }
            acroFields.setField(field, String.valueOf(value));
        }
    }

    public void setFieldText(String field, String text) throws DocumentException, IOException {
        setFieldTextSize(field, text, null);
    }

    /**
     * Empty text leaves the field as it was rather than clearing it; size works as in setFieldInt.
     */
    public void setFieldTextSize(String field, String text, Float size) throws DocumentException, IOException {
        if (!StringUtils.isEmpty(text) && !StringUtils.isEmpty(field)) {
            if (size != null) {
                acroFields.setFieldProperty(field, "textsize", size, null);
            }
            acroFields.setField(field, text);
        }
    }

}
