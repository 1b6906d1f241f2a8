/*
 * Models an outgoing message: a title plus any mix of long text, short text, a recorded audio file
 * and attached files, stored in the Message table along with sample text and sample audio.
 * Instances come from the no-argument constructor (id -1, meaning no id yet), from server JSON,
 * from explicit values or as a copy of another message. The audio File is not a column: filePath
 * persists it and getAudio rebuilds the File from it. Once an id exists, setAudio moves the
 * recording to a file named after that id. The has-flags, together with the stored values, decide
 * isReadyToSend and checkContent.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.Files;

import org.json.JSONObject;

@DatabaseTable(tableName = "Message")
public class Message implements Serializable, PLFilter.PLFilterable {
    /**
     * -1 marks a message without a server id; setAudio checks for it to decide whether to rename
     * the recording.
     */
    @DatabaseField(columnName = "_id", id = true)
    private Integer id;
    @DatabaseField(canBeNull = false)
    private String title;
    @DatabaseField
    private String longMessage;
    @DatabaseField
    private String shortMessage;
    @DatabaseField
    private String filePath;
    private File audio;
    @DatabaseField
    private Boolean hasAttachments;
    @DatabaseField
    private Boolean hasAudio;
    @DatabaseField
    private Boolean hasLongText;
    @DatabaseField
    private Boolean hasShortText;
    @DatabaseField
    private Boolean sent;
    @DatabaseField
    private boolean draft;
    @DatabaseField
    private boolean canCopy;
    @DatabaseField
    private boolean canEdit;

    /**
     * Like audio, only its path is stored; getSampleAudio turns the path back into a File.
     */
    private File sampleAudio;
    @DatabaseField private String sampleAudioPath;
    @DatabaseField private String sampleShortText;
    @DatabaseField private String sampleText;

    /**
     * The File list is stored as one serialized value rather than as separate rows.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE) private ArrayList<File> attachments;
    @DatabaseField private Integer batchID;


    /**
     * Starts with no id, not sent, not a draft and with no content, but allowed to be copied and
     * edited, so every flag has a value before the checks unbox it.
     */
    public Message() {
        id = -1;
        title = null;
        longMessage = null;
        shortMessage = null;
        filePath = null;
        audio = null;
        hasAttachments = false;
        hasAudio = false;
        hasLongText = false;
        hasShortText = false;
        sent = false;
        draft = false;
        canCopy = true;
        canEdit = true;
        attachments = new ArrayList<>();
    }

    /**
     * Builds a sent message from server JSON. "hasText" maps to hasLongText, and only the
     * has-flags arrive, not the texts. audio points at "message-<id>.wav" in app storage (id 12
     * gives message-12.wav) whether or not that file exists. canCopy and canEdit default to true
     * when absent.
     */
    public Message(JSONObject obj) {
        id = obj.optInt("id");
        title = obj.optString("title");
        hasLongText = obj.optBoolean("hasText");
        hasShortText = obj.optBoolean("hasShortText");
        hasAudio = obj.optBoolean("hasAudio");
        if (hasAudio) {
            audio = new File(PLApplication.getContext().getFilesDir(), "message-" + id + ".wav");
        }
        hasAttachments = obj.optBoolean("hasAttachments");
        attachments = new ArrayList<>();
        sent = true;
        draft = obj.optBoolean("draft");
        canCopy = obj.optBoolean("canCopy", true);
        canEdit = obj.optBoolean("canEdit", true);
    }


    /**
     * Derives the has-flags through the constructor below: a text counts when
     * PLUtil.validateString accepts it, and audio counts when non-null. The given file then
     * replaces the path derived there, so the caller's file and its path are what get stored.
     */
    public Message(int id, String title, String longMessage, String shortMessage, File audio, Integer batchID, Boolean hasAttachments, Boolean sent) {
        this(id, title, PLUtil.validateString(longMessage), PLUtil.validateString(shortMessage), audio != null, hasAttachments, sent);
        this.longMessage = longMessage;
        this.shortMessage = shortMessage;
        this.audio = audio;
        if(audio != null)
            this.filePath = audio.getPath();
        this.attachments = new ArrayList<>();
        this.sent = sent;
        this.batchID = batchID;
    }

    public Message(int id, String title, Boolean hasLongMessage, Boolean hasShortMessage, Boolean hasAudio, Boolean hasAttachments, Boolean sent) {
        this.id = id;
        this.title = title;
        this.hasLongText = hasLongMessage;
        this.hasShortText = hasShortMessage;
        this.hasAudio = hasAudio;
        if (hasAudio) {
            this.audio = new File(PLApplication.getContext().getFilesDir(), "message-" + id + ".wav");
        }
        this.sent = sent;
        // A null hasAttachments becomes false so that later checks can unbox it.
        this.hasAttachments = hasAttachments == null ? false : hasAttachments;
        this.attachments = new ArrayList<>();
    }

    /**
     * Copies content, flags and batchID, but not the sample fields. The attachments list is the
     * same object, so an attachment added to the copy also appears in the original.
     */
    public Message(Message copyFrom) {
        id = copyFrom.id;
        title = copyFrom.title;

        hasLongText = copyFrom.hasLongText;
        hasShortText = copyFrom.hasShortText;
        hasAudio = copyFrom.hasAudio;
        hasAttachments = copyFrom.hasAttachments;
        longMessage = copyFrom.longMessage;
        shortMessage = copyFrom.shortMessage;
        this.filePath = copyFrom.filePath;
        this.audio = copyFrom.audio;
        attachments = copyFrom.attachments;
        sent = copyFrom.sent;
        draft = copyFrom.draft;
        canEdit = copyFrom.canEdit;
        canCopy = copyFrom.canCopy;
        batchID = copyFrom.batchID;
    }

    @Override
    public String toString() {
        return String.format("<Message:%s>", id);
    }

    public boolean isDraft() {
        return draft;
    }

    public boolean getCanCopy() {
        return canCopy;
    }
    public boolean getCanEdit() {
        return canEdit;
    }

    public Boolean hasLongText() {
        return hasLongText;
    }

    public Boolean hasShortText() {
        return hasShortText;
    }

    public Boolean hasAudio() {
        return hasAudio;
    }

    public Boolean hasAttachments() {
        return hasAttachments;
    }

    public Boolean isReadyToSend() {
        // Needs a title plus long text, short text or the hasAudio flag; unlike checkContent, it
        // never checks whether the audio file exists.
        return PLUtil.validateString(title) && (PLUtil.validateString(longMessage) || PLUtil.validateString(shortMessage) || hasAudio());
    }

    /**
     * Sent audio counts without a local file; unsent audio needs the file to exist.
     */
    public Boolean checkContent() {
        // Each part counts only when its flag and its value agree; for example, hasLongText true
        // with an empty longMessage adds nothing.
        return (hasLongText && PLUtil.validateString(longMessage))
                || (hasShortText && PLUtil.validateString(shortMessage))
                || (hasAudio && sent)
                || (hasAudio && getAudio() != null && getAudio().exists());
    }

    public Boolean checkSampleContent() {
        // Reads the sampleAudio field directly, so sample audio counts only after getSampleAudio
        // or setSampleAudio has filled that field.
        return (hasLongText && PLUtil.validateString(sampleText))
                || (hasShortText && PLUtil.validateString(sampleShortText))
                || (hasAudio && sampleAudio != null && sampleAudio.exists());
    }

    /**
     * Returns false and changes nothing when an equal File is already attached; otherwise it adds
     * the file and raises hasAttachments.
     */
    public boolean addAttachment(File path) {
        if (attachments == null) {
            attachments = new ArrayList<>();
        }
        if (attachments.contains(path)) {
            return false;
        } else {
            attachments.add(path);
            hasAttachments = true;
            return true;
        }
    }

    /**
     * Expects the list to exist; hasAttachments drops to false once the last file is removed.
     */
    public void removeAttachment(File path) {
        attachments.remove(path);
        if (attachments.isEmpty()) {
            hasAttachments = false;
        }
    }

    @Override
    public String getFilterString() {
        return title;
    }


    //<editor-fold desc="Getters/Setters">
    public List<File> getAttachments() {
        return attachments;
    }

    public File getAudio() {
        // The file itself is not stored; a message read from the database finds it by filePath.
        if (audio == null && filePath != null) {
            audio = new File(filePath);
        }
        return audio;
    }

    public void setAudio(File audio) {
        if (audio != null) {
            this.hasAudio = true;
            // Once the message has an id, the recording is moved to its "message-<id>.wav" path;
            // if the move fails, the recording is kept where it is.
            if (this.id != -1) {
                try {
                    File updatedTarget = new File(PLApplication.getContext().getFilesDir(), "message-" + id + ".wav");
                    Files.move(audio, updatedTarget);
                    this.audio = updatedTarget;
                } catch (Exception e) {
                    PLLog.printStackTrace(e);
                    this.audio = audio;
                }
            } else {
                this.audio = audio;
            }
            // filePath follows whichever file was kept, so getAudio finds the right file after a
            // reload from the table.
            this.filePath = this.audio.getPath();
        } else {
            // A null file clears the flag, the path and the file together.
            this.hasAudio = false;
            this.filePath = null;
            this.audio = null;
        }
    }

    /**
     * getAudio resolves the file from filePath first, so a message loaded from the table can still
     * delete its recording. Only hasAudio is cleared; filePath and audio go on naming the deleted
     * file.
     */
    public void deleteAudio() {
        hasAudio = false;
        if (getAudio() != null) {
            audio.delete();
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLongMessage() {
        return longMessage;
    }

    public void setLongMessage(String longMessage) {
        // Trims surrounding whitespace. This setter can only raise hasLongText, so clearing the
        // text leaves the flag as it was.
        if (longMessage != null) {
            this.longMessage = longMessage.trim();
        } else {
            this.longMessage = longMessage;
        }
        if (PLUtil.validateString(this.longMessage)) {
            hasLongText = true;
        }
    }

    public Boolean getSent() {
        return sent;
    }

    public void setSent(Boolean sent) {
        this.sent = sent;
    }

    public String getShortMessage() {
        return shortMessage;
    }

    public void setShortMessage(String shortMessage) {
        if (shortMessage != null) {
            this.shortMessage = shortMessage.trim();
        } else {
            this.shortMessage = shortMessage;
        }
        if (PLUtil.validateString(this.shortMessage)) {
            hasShortText = true;
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Expects a non-null title, matching the column's canBeNull = false.
        this.title = title.trim();
    }

    public Integer getBatchID() {
        return batchID;
    }

    public void setBatchID(Integer batchID) {
        this.batchID = batchID;
    }

    public void setHasAttachments(Boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

    public File getSampleAudio() {
        // Uses the cached file first, then the stored path, and otherwise derives
        // "sample-<batchID>-<id>.wav" in app storage and records that path; batch 7 with id 12
        // gives sample-7-12.wav.
        if(sampleAudio == null && PLUtil.validateString(sampleAudioPath)) {
            sampleAudio = new File(sampleAudioPath);
        } else if (sampleAudio == null) {
            sampleAudio = new File(PLApplication.getContext().getFilesDir(), "sample-" + batchID + "-" + id
                    + ".wav");
            sampleAudioPath = sampleAudio.getPath();
        }
        return sampleAudio;
    }

    public void setSampleAudio(File sampleAudio) {
        this.sampleAudio = sampleAudio;
        // The argument must be non-null, because its path is read and stored.
        sampleAudioPath = this.sampleAudio.getPath();
    }

    public String getSampleShortText() {
        return sampleShortText;
    }

    public void setSampleShortText(String sampleShortText) {
        this.sampleShortText = sampleShortText;
    }

    public String getSampleText() {
        return sampleText;
    }

    public void setSampleText(String sampleText) {
        this.sampleText = sampleText;
    }
    //</editor-fold>
}
