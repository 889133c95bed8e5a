/*
 * Holds one quota cell: the answer-id combination it counts, a one-letter filter code, a target,
 * and four counters that MDQuota sums by reading them directly within the package. The inc methods
 * raise a counter by one, and the dec methods lower it but stop at zero. getRemain turns target
 * and completed into the room left, which MDQuota uses to pick cells for its filter.
 */
package ims.mobile.quest;

import ims.mobile.common.MLString;

import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

public class MDQuotaCell {
    protected String answerIds[];
    /**
     * The 'Y' default is always overwritten by the only constructor. isFilter treats 'A', 'C' and
     * 'O' as filtering codes, and 'A' also counts for isBlock.
     */
    protected char filter = 'Y';
    protected MLString text;
    protected int target;
    protected int completed = 0;
    protected int progress = 0;
    protected int interrupted = 0;
    protected int appointment = 0;


    public MDQuotaCell(String answerIds[], char filter, int target, String text) {
        this.answerIds = answerIds;
        this.text = new MLString(text);
        this.filter = filter;
        this.target = target;
    }

    public String[] getAnswerIds() {
        return answerIds;
    }

    public void setAnswerIds(String ids[]) {
        this.answerIds = ids;
    }

    public String getAnswerIdsAsStr() {
        // Formats the ids as a Java collection list, for example [a1, b2].
        return new Vector(Arrays.asList(answerIds)).toString();
    }

    public char getFilter() {
        return filter;
    }

    public void setFilter(char filter) {
        this.filter = filter;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public String getText(Locale locale) {
        return text.getText(locale);
    }

    public int getCompleted() {
        return completed;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getInterrupted() {
        return interrupted;
    }

    public void setInterrupted(int interrupted) {
        this.interrupted = interrupted;
    }

    public int getAppointment() {
        return appointment;
    }

    public void setAppointment(int appointment) {
        this.appointment = appointment;
    }

    public void incProgress() {
        this.progress++;
    }

    public void decProgress() {
        // Clamped at zero, so a dec without a matching inc leaves the counter at 0 rather than -1;
        // the other dec methods do the same.
        this.progress--;
        if (this.progress < 0)
            this.progress = 0;
    }

    public void incCompleted() {
        this.completed++;
    }

    public void decCompleted() {
        this.completed--;
        if (this.completed < 0)
            this.completed = 0;
    }

    public void incInterrupted() {
        this.interrupted++;
    }

    public void decInterrupted() {
        this.interrupted--;
        if (this.interrupted < 0)
            this.interrupted = 0;
    }

    public void incAppointment() {
        this.appointment++;
    }

    public void decAppointment() {
        this.appointment--;
        if (this.appointment < 0)
            this.appointment = 0;
    }

    public boolean isBlock() {
        return filter == 'Y' || filter == 'A';
    }

    public boolean isFilter() {
        return filter == 'A' || filter == 'C'
                || filter == 'O';
    }

    /**
     * 'N' cells always report 0. Otherwise the result is target minus completed, floored at 0, so
     * target 10 with 12 completed gives 0 and with 7 completed gives 3.
     */
    public int getRemain(MDQuota quota) {
        int remain = getTarget() - this.completed;
        if (filter == 'N')
            return 0;
        if (remain < 0)
            remain = 0;
        return remain;
    }


}
