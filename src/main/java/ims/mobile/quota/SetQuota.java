/*
 * Moves interview counts between the progress, completed, interrupted and appointment counters of
 * quota cells when an interview changes state. The public entry points choose the quotas to touch:
 * either every quota, or those whose question list contains a given question. For each chosen
 * quota, getAnswerIds builds a key, the quota maps that key to a cell, and setQuotaDef shifts the
 * counts while holding the cell's lock. A full blocking cell on a transition that raises progress
 * gives an IneffectiveInterviewException. Callers keep that exception and throw it only after the
 * remaining quotas are processed, so one blocked quota does not stop the other updates.
 */
package ims.mobile.quota;

import ims.mobile.common.DebugMessage;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDItem;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDQuota;
import ims.mobile.quest.MDQuotaCell;
import ims.mobile.store.AnswersStorage;
import ims.mobile.store.MDSetAnswer;
import ims.mobile.target.IMSAddress;
import ims.mobile.target.IMSAddressField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SetQuota {

    /**
     * Transition codes 0 to 5 each move one count from a source counter to a target counter in
     * setQuotaDef.
     */
    public static final int IN_PROGRESS_TO_REJECT = 0;
    public static final int IN_PROGRESS_TO_APPROVE = 1;
    public static final int APPOINTMENT_TO_REJECT = 2;
    public static final int APPOINTMENT_TO_APPROVE = 3;
    public static final int EFFECTIVE_TO_REJECT = 4;
    public static final int INEFFECTIVE_TO_APPROVE = 5;

    /**
     * Codes that end an in-progress interview, moving it out of progress into completed,
     * interrupted or appointment.
     */
    public static final int PROGRESS_SET_NOT_COMPLETED = 42;
    public static final int PROGRESS_SET_COMPLETED = 41;
    public static final int PROGRESS_SET_APPOINTMENT = 43;

    /**
     * Single-counter adjustments: each code raises or lowers exactly one counter of the cell.
     */
    public static final int PROGRESS_REMOVE = 20;
    public static final int PROGRESS_ADD = 21;
    public static final int COMPLETED_REMOVE = 22;
    public static final int COMPLETED_ADD = 23;
    public static final int INTERRUPTED_REMOVE = 24;
    public static final int INTERRUPTED_ADD = 25;
    public static final int APPOINTMENT_ADD = 45;
    public static final int APPOINTMENT_REMOVE = 46;

    /**
     * Resumptions that raise progress again; setQuotaDef checks these against a blocking cell's
     * remaining room.
     */
    public static final int APPOINTMENT_TO_PROGRESS = 44;
    public static final int INTERRUPTED_TO_PROGRESS = 47;

    /**
     * Supplies the quotas, answer storage, questions, address fields and current interview that
     * the methods below read.
     */
    private ProjectActivity pa;

    public SetQuota(ProjectActivity pa) {
        this.pa = pa;
    }

    /**
     * Applies stateType to every quota with blocking checks on, and calls updateQuota on each
     * quota after its cells change. Only the last IneffectiveInterviewException seen is rethrown
     * at the end. Other exceptions are logged, and the loop goes on to the next quota.
     */
    public void setQuotaCompleted(String curLang, int stateType)
            throws IneffectiveInterviewException {
        MDQuota[] quotas = this.pa.getQuotas();
        IneffectiveInterviewException setInterruptedException = null;
        for (int i = 0; i < quotas.length; i++) {
            String[] questIds = quotas[i].getQuestIds();
            try {
                setQuotaCompleted(quotas[i], questIds, curLang, stateType, true);
                this.pa.updateQuota(quotas[i]);
            } catch (IneffectiveInterviewException e) {
                setInterruptedException = e;
            } catch (Exception e) {
                DebugMessage.println(e);
            }
        }
        if (setInterruptedException != null) {
            throw setInterruptedException;
        }
    }

    /**
     * Looks up the cell matching each key row from getAnswerIds and moves its counts. When
     * checkBlock is false, a full blocking cell still has its counts moved, but no exception
     * results.
     */
    public void setQuotaCompleted(MDQuota quota, String[] questIds, String curLang, int stateType,
                                  boolean checkBlock)
            throws IneffectiveInterviewException {
        DebugMessage.println("quests " + new Vector(Arrays.asList(questIds)), DebugMessage.MESSAGE);
        IneffectiveInterviewException setInterruptedException = null;
        try {
            // The array always has exactly one row, so at most one cell per quota is updated.
            String[][] questAnswerIds = getAnswerIds(quota, questIds);
            for (int k = 0; k < questAnswerIds.length; k++) {
                MDQuotaCell cell = quota.getCellForIds(questAnswerIds[k]);
                if ((cell != null) &&
                        (setQuotaDef(quota, cell, stateType)) &&
                        (checkBlock)) {
                    // Rows after this one are still applied; the exception is only recorded here.
                    setInterruptedException = new IneffectiveInterviewException();
                }
            }
        } catch (Exception sqlException) {
            DebugMessage.println(sqlException);
        }
        if (setInterruptedException != null)
            throw setInterruptedException;
    }

    /**
     * Builds the cell key from one of two sources. A database quota reads the current interview's
     * address fields. Any other quota reads the stored answers. Example for the answer path:
     * questIds {Q1,Q2}, where Q1 has one stored code mapping to answer A1 and Q2 has two codes
     * mapping to A2 and A3, gives {{A1,A2,A3}}.
     */
    private String[][] getAnswerIds(MDQuota quota, String[] questIds)
            throws SQLException {
        ArrayList answerIds = new ArrayList();

        if (quota.isDbQuota()) {
            IMSAddressField[] imsFields = this.pa.getIMSAddressFields();

            IMSAddress imsAddress = this.pa.getInterviewView().getAddress();

            // Keeps one slot per quest id in the same order. A quest id that names no address
            // field leaves its slot null.
            String[] imsAddressValues = new String[questIds.length];
            for (int k = 0; k < questIds.length; k++) {
                // Address fields are matched to quest ids by name, not by position.
                IMSAddressField imsField = IMSAddressField.getAddressFieldForName(
                        imsFields, questIds[k]);
                if (imsField != null) {
                    imsAddressValues[k] = imsAddress.getFieldAsStr(imsField.index);
                }
            }
            // The address path returns at this point, so the answer storage is never read for a
            // database quota.
            return new String[][]{imsAddressValues};
        }

        AnswersStorage store = this.pa.getStorage();
        MDQuestion quest;
        MDSetAnswer[] mdAnswers;

        for (int k = 0; k < questIds.length; k++) {
            mdAnswers = store.get(questIds[k]);
            // An unanswered question adds nothing, so the key can be shorter than questIds.
            if (mdAnswers != null) {
                quest = this.pa.getQuest(questIds[k]);
                for (int m = 0; m < mdAnswers.length; m++) {
                    // Stored answers without a code, or whose code matches no answer of the
                    // question, are skipped.
                    if (mdAnswers[m].code != null) {
                        MDAnswer curAnswer = quest.getAnswerForCode(mdAnswers[m].code);
                        if (curAnswer != null) {
                            answerIds.add(curAnswer.getAnswerId());
                        }
                    }
                }
            }
        }
        DebugMessage.println("getStoreInteractions " + answerIds, DebugMessage.MESSAGE);

        // The answer ids of all questions are flattened into a single row, in questIds order.
        return new String[][]{(String[]) answerIds.toArray(new String[0])};
    }

    /**
     * Moves the counts of one cell according to stateType and returns true only when a blocking
     * cell is already full. Only the transitions that raise progress (21, 44, 47) can return true.
     * An unknown stateType changes nothing and returns false.
     */
    private boolean setQuotaDef(MDQuota quota, MDQuotaCell cell, int stateType) {
        boolean rejected = false;
        // Locking the cell makes the remain check and the counter changes one step for threads
        // that update the same cell.
        synchronized (cell) {
            if (stateType == IN_PROGRESS_TO_REJECT) {
                // Each branch logs the counters before changing them, so the logged values are the
                // old ones.
                DebugMessage.println("Setting quota for answer IN_PROGRESS_TO_REJECT [progress--(" + cell.getProgress() + "," + quota.getTotalProgress() + "),interrupted++(" + cell.getInterrupted() + ")] " + cell.getAnswerIdsAsStr(), DebugMessage.MESSAGE);
                cell.incInterrupted();
                cell.decProgress();
            } else if (stateType == IN_PROGRESS_TO_APPROVE) {
                DebugMessage.println("Setting quota for answer IN_PROGRESS_TO_APPROVE [progress--(" + cell.getProgress() + "," + quota.getTotalProgress() + "),completed++(" + cell.getCompleted() + ")] " + cell.getAnswerIdsAsStr(), DebugMessage.MESSAGE);
                cell.incCompleted();
                cell.decProgress();
            } else if (stateType == APPOINTMENT_TO_REJECT) {
                DebugMessage.println("Setting quota for answer APPOINTMENT_TO_REJECT [appointment--(" + cell.getAppointment() + "),interupted++(" + cell.getInterrupted() + ")] " + cell.getAnswerIdsAsStr(), DebugMessage.MESSAGE);
                cell.incInterrupted();
                cell.decAppointment();
            } else if (stateType == APPOINTMENT_TO_APPROVE) {
                DebugMessage.println("Setting quota for answer APPOINTMENT_TO_APPROVE [appointment--(" + cell.getAppointment() + "),completed++(" + cell.getCompleted() + ")] " + cell.getAnswerIdsAsStr(), DebugMessage.MESSAGE);
                cell.incCompleted();
                cell.decAppointment();
            } else if (stateType == EFFECTIVE_TO_REJECT) {
                DebugMessage.println("Setting quota for answer EFFECTIVE_TO_REJECT [completed--(" + cell.getCompleted() + "),interrupted++(" + cell.getInterrupted() + ")] " + cell.getAnswerIdsAsStr(), DebugMessage.MESSAGE);
                cell.incInterrupted();
                cell.decCompleted();
            } else if (stateType == INEFFECTIVE_TO_APPROVE) {
                DebugMessage.println("Setting quota for answer INEFFECTIVE_TO_APPROVE [interrupted--(" + cell.getInterrupted() + "),completed++(" + cell.getCompleted() + ")] " + cell.getAnswerIdsAsStr(), DebugMessage.MESSAGE);
                cell.incCompleted();
                cell.decInterrupted();
            } else if (stateType == PROGRESS_REMOVE) {
                DebugMessage.println("Setting quota for answer PROGRESS_REMOVE [progress--(" + cell.getProgress() + "," + quota.getTotalProgress() + ")] " + cell.getAnswerIdsAsStr(), DebugMessage.MESSAGE);
                cell.decProgress();
            } else if (stateType == PROGRESS_ADD) {
                // The check runs before incProgress, so it sees the room left before this
                // interview. With a blocking cell and remain 0, rejected becomes true, yet
                // progress is still incremented.
                if (cell.isBlock() && cell.getRemain(quota) == 0)
                    rejected = true;
                DebugMessage.println("Setting quota for answer PROGRESS_ADD [progress++(" + cell.getProgress() + "," + quota.getTotalProgress() + ")] " + cell.getAnswerIdsAsStr(), DebugMessage.MESSAGE);
                cell.incProgress();
            } else if (stateType == PROGRESS_SET_COMPLETED) {
                DebugMessage.println("Setting quota for answer PROGRESS_SET_COMPLETED [progress--(" + cell.getProgress() + "," + quota.getTotalProgress() + "),completed++(" + cell.getCompleted() + ")] " + cell.getAnswerIdsAsStr(), DebugMessage.MESSAGE);
                cell.incCompleted();
                cell.decProgress();
            } else if (stateType == PROGRESS_SET_NOT_COMPLETED) {
                DebugMessage.println("Setting quota for answer PROGRESS_SET_NOT_COMPLETED [progress--(" + cell.getProgress() + "," + quota.getTotalProgress() + "),interrupted++(" + cell.getInterrupted() + ")] " + cell.getAnswerIdsAsStr(), DebugMessage.MESSAGE);
                cell.incInterrupted();
                cell.decProgress();
            } else if (stateType == PROGRESS_SET_APPOINTMENT) {
                DebugMessage.println("Setting quota for answer PROGRESS_SET_APPOINTMENT [progress--(" + cell.getProgress() + "," + quota.getTotalProgress() + "),appointment++(" + cell.getAppointment() + ")] " + cell.getAnswerIdsAsStr(), DebugMessage.MESSAGE);
                cell.incAppointment();
                cell.decProgress();
            } else if (stateType == APPOINTMENT_TO_PROGRESS) {
                // Same pre-increment check as PROGRESS_ADD; the appointment count is lowered
                // whether or not the cell is rejected.
                if (cell.isBlock() && cell.getRemain(quota) == 0)
                    rejected = true;
                DebugMessage.println("Setting quota for answer APPOINTMENT_TO_PROGRESS [progress++(" + cell.getProgress() + "," + quota.getTotalProgress() + "),appointment--(" + cell.getAppointment() + ")] " + cell.getAnswerIdsAsStr(), DebugMessage.MESSAGE);
                cell.incProgress();
                cell.decAppointment();
            } else if (stateType == INTERRUPTED_TO_PROGRESS) {
                // Same pre-increment check as PROGRESS_ADD; the interrupted count is lowered
                // whether or not the cell is rejected.
                if (cell.isBlock() && cell.getRemain(quota) == 0)
                    rejected = true;
                DebugMessage.println("Setting quota for answer INTERRUPTED_TO_PROGRESS [progress++(" + cell.getProgress() + "," + quota.getTotalProgress() + "),interrupted--(" + cell.getInterrupted() + ")] " + cell.getAnswerIdsAsStr(), DebugMessage.MESSAGE);
                cell.incProgress();
                cell.decInterrupted();
            } else if (stateType == COMPLETED_REMOVE) {
                DebugMessage.println("Setting quota for answer COMPLETED_REMOVE [completed--(" + cell.getCompleted() + ")] " + cell.getAnswerIdsAsStr(), DebugMessage.MESSAGE);
                cell.decCompleted();
            } else if (stateType == COMPLETED_ADD) {
                DebugMessage.println("Setting quota for answer COMPLETED_ADD [completed++(" + cell.getCompleted() + ")] " + cell.getAnswerIdsAsStr(), DebugMessage.MESSAGE);
                cell.incCompleted();
            } else if (stateType == APPOINTMENT_ADD) {
                DebugMessage.println("Setting quota for answer APPOINTMENT_ADD [appointment++(" + cell.getAppointment() + ")] " + cell.getAnswerIdsAsStr(), DebugMessage.MESSAGE);
                cell.incAppointment();
            } else if (stateType == APPOINTMENT_REMOVE) {
                DebugMessage.println("Setting quota for answer APPOINTMENT_REMOVE [appointment--(" + cell.getAppointment() + ")] " + cell.getAnswerIdsAsStr(), DebugMessage.MESSAGE);
                cell.decAppointment();
            } else if (stateType == INTERRUPTED_REMOVE) {
                DebugMessage.println("Setting quota for answer INTERRUPTED_REMOVE [interrupted--(" + cell.getInterrupted() + ")] " + cell.getAnswerIdsAsStr(), DebugMessage.MESSAGE);
                cell.decInterrupted();
            } else if (stateType == INTERRUPTED_ADD) {
                DebugMessage.println("Setting quota for answer INTERRUPTED_ADD [interrupted++(" + cell.getInterrupted() + ")] " + cell.getAnswerIdsAsStr(), DebugMessage.MESSAGE);
                cell.incInterrupted();
            }
        }
        return rejected;
    }

    /**
     * Updates each quota that uses any question of the item. Collecting ids as Hashtable keys
     * removes duplicate questions, though it makes the visiting order unspecified. The shared
     * entryList lets a quota that covers several of the item's questions be updated only once. The
     * last IneffectiveInterviewException is rethrown after all ids are done.
     */
    public void addQuotaForQuest(String curLang, MDItem item, int stateType) throws IneffectiveInterviewException {
        Hashtable idsSet = new Hashtable();
        Vector<String> entryList = new Vector<String>();
        for (int i = 0; i < item.getQuestionsLen(); i++) {
            idsSet.put(item.getQuestion(i).getQuestId(), "");
        }
        Enumeration questIdsNum = idsSet.keys();
        IneffectiveInterviewException setInterruptedException = null;
        while (questIdsNum.hasMoreElements()) {
            try {
                addQuotaForQuest(curLang, (String) questIdsNum.nextElement(), stateType, entryList);
            } catch (IneffectiveInterviewException e) {
                setInterruptedException = e;
            }
        }
        if (setInterruptedException != null)
            throw setInterruptedException;
    }

    /**
     * A fresh entryList means nothing is skipped on account of earlier calls.
     */
    public void addQuotaForQuest(String curLang, String questId, int stateType) throws IneffectiveInterviewException {
        addQuotaForQuest(curLang, questId, stateType, new Vector<String>());
    }

    /**
     * Applies stateType, with blocking checks on, to each quota whose question list contains
     * questId. Quotas are skipped when their list's string form is already in entryList. The entry
     * key is the Vector string of the quest ids, for example "[Q1, Q2]", so quotas with identical
     * question lists count as one entry.
     */
    protected void addQuotaForQuest(String curLang, String questId, int stateType, Vector<String> entryList) throws IneffectiveInterviewException {
        DebugMessage.println("questId=" + questId, DebugMessage.MESSAGE);
        MDQuota[] quotas = this.pa.getQuotas();
        IneffectiveInterviewException setInterruptedException = null;
        for (int i = 0; i < quotas.length; i++) {
            String[] questIds = quotas[i].getQuestIds();

            if (!entryList.contains(new Vector(Arrays.asList(questIds)).toString())) {
                for (int j = 0; j < questIds.length; j++) {
                    if (questId.equals(questIds[j])) {
                        // The key is recorded before the update, so a quota that throws is not
                        // tried again for later questions of the same item.
                        entryList.add(new Vector(Arrays.asList(questIds)).toString());
                        try {
                            setQuotaCompleted(quotas[i], questIds, curLang, stateType, true);
                            // Stops scanning this quota's ids once questId is matched, so a quota
                            // is updated at most once per call.
                            break;
                        } catch (IneffectiveInterviewException e) {
                            setInterruptedException = e;
                            break;
                        } catch (Exception e) {
                            DebugMessage.println(e);
                        }
                    }
                }
            }
        }
        // Thrown only after every quota has been visited, so the other matching quotas are still
        // updated.
        if (setInterruptedException != null)
            throw setInterruptedException;
    }
}
