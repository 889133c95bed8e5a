/*
 * Groups quota cells, each an answer-id combination with a target and live counters, under the
 * questions listed in questIds. Callers find a cell from answer ids with getCellForIds, read
 * totals that sum every cell's counters, and call getAutoFilter to turn cells into an SQL
 * condition over the questions' address columns. A cell's remaining count or its filter code
 * decides whether it is excluded or included. The show and filter flags are tri-state, and null
 * defers to the project preferences. The cells array is shared state, and addCell replaces it with
 * a longer copy rather than growing it in place.
 */
package ims.mobile.quest;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.StringUtils;
import ims.mobile.main.ProjectActivity;
import ims.mobile.main.ProjectPreferences;
import ims.mobile.target.IMSAddressField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class MDQuota {
    /**
     * Replaced as a whole by addCell and setCells. The no-argument constructor leaves it null, so
     * getCellsCount and the totals throw NullPointerException until cells are set.
     */
    protected MDQuotaCell[] cells;
    protected String quotaId;
    /**
     * The order here is the order the multi-question filter pairs with each cell's answer ids, and
     * the id format decides isDbQuota.
     */
    protected String[] questIds;
    protected String title;
    /**
     * Null means not set on this quota, so isFilterQuota falls back to the project preference, and
     * setFiltered(null) restores that fallback.
     */
    protected Boolean filtered;
    /**
     * Null means not set on this quota, so isShowQuota reads the project preference instead.
     */
    protected Boolean showQuota;

    public MDQuota(String quotaId, String[] questIds, String title, MDQuotaCell[] cells) {
        this.quotaId = quotaId;
        this.questIds = questIds;
        this.title = title;
        this.cells = cells;
    }

    public MDQuota() {
    }

    public String getQuotaId() {
        return quotaId;
    }

    public void setQuotaId(String id) {
        this.quotaId = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isShowQuota(ProjectActivity projAct) {
        if (showQuota == null)
            return ProjectPreferences.isShowQuotaForProject(projAct);
        return showQuota;
    }

    public Boolean getShowQuota() {
        return showQuota;
    }

    public void setShowQuota(Boolean showQuota) {
        this.showQuota = showQuota;
    }

    public boolean isFilterQuota(ProjectActivity projAct) {
        if (filtered == null)
            return ProjectPreferences.isFilterQuota(projAct);
        return filtered;
    }

    public Boolean getFiltered() {
        return filtered;
    }

    public void setFiltered(Boolean filtered) {
        this.filtered = filtered;
    }

    public void addCell(MDQuotaCell cell) {
        // A null array counts as empty, so the first add on a quota built without cells yields a
        // one-element array. Each call copies the whole array.
        ArrayList cs = new ArrayList(Arrays.asList(this.cells == null ? new MDQuotaCell[0] : this.cells));
        cs.add(cell);
        this.cells = (MDQuotaCell[]) cs.toArray(new MDQuotaCell[0]);
    }

    /**
     * Appends the given cells in their order after the existing ones, with the same null handling
     * as the single-cell overload.
     */
    public void addCell(MDQuotaCell[] cell) {
        ArrayList cs = new ArrayList(Arrays.asList(this.cells == null ? new MDQuotaCell[0] : this.cells));
        for (MDQuotaCell mdQuotaCell : cell)
            cs.add(mdQuotaCell);
        this.cells = (MDQuotaCell[]) cs.toArray(new MDQuotaCell[0]);
    }

    /**
     * There is no check beyond Java's own, so an index outside 0..getCellsCount()-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public MDQuotaCell getCell(int col) {
        return cells[col];
    }

    /**
     * @deprecated instead use getCellsCount()
     */
    @Deprecated
    public int getCellsLength() {
        return getCellsCount();
    }

    public MDQuotaCell[] getCells() {
        return cells;
    }

    public String[] getQuestIds() {
        return questIds;
    }

    /*
     * return the QuotaCell that has the given answer ids
     */
    public MDQuotaCell getCellForIds(String[] ids) {
        // Empty input, and a count that differs from the number of quota questions, both return
        // null before any cell is examined.
        if (ids.length == 0) return null;

        if (ids.length != getQuestIds().length)
            return null;

        ArrayList mcl = new ArrayList(Arrays.asList(ids));
        // The first matching cell in array order wins. A quest quota matches when the cell's ids
        // contain all given ids in any order. A db quota also needs both lists to print
        // identically, which means the same ids in the same order, so ids {a,b} match cell {b,a}
        // only for a quest quota.
        for (int i = 0; i < getCellsCount(); i++) {
            MDQuotaCell qc = getCells()[i];
            ArrayList qcl = new ArrayList(Arrays.asList(qc.getAnswerIds()));
            if (isQuestQuota() && qcl.containsAll(mcl))
                return qc;
            if (isDbQuota() && qcl.containsAll(mcl) && qcl.toString().equals(mcl.toString()))
                return qc;
        }
        return null;
    }

    /**
     * A quota is db only when no question id is exactly 32 lowercase hex characters. One such id
     * anywhere makes it a quest quota, and an empty questIds counts as db.
     */
    public boolean isDbQuota() {
        for (int i = 0; i < questIds.length; i++) {
            if (questIds[i].matches("^[0-9a-f]{32,32}$")) {
                return false;
            }
        }
        return true;
    }

    public boolean isQuestQuota() {
        return !isDbQuota();
    }

    public void setCells(MDQuotaCell[] cells) {
        this.cells = cells;
    }

    public int getCellsCount() {
        return cells.length;
    }

    /**
     * Each total sums one counter across all cells by reading the cell fields directly; an empty
     * cells array gives 0.
     */
    public int getTotalProgress() {
        int value = 0;
        for (int i = 0; i < cells.length; i++) {
            value = value + getCell(i).progress;
        }
        return value;
    }

    public int getTotalCompleted() {
        int value = 0;
        for (int i = 0; i < cells.length; i++) {
            value = value + getCell(i).completed;
        }
        return value;
    }

    public int getTotalAppointment() {
        int value = 0;
        for (int i = 0; i < cells.length; i++) {
            value = value + getCell(i).appointment;
        }
        return value;
    }

    public int getTotalInterrupted() {
        int value = 0;
        for (int i = 0; i < cells.length; i++) {
            value = value + getCell(i).interrupted;
        }
        return value;
    }

    public int getTotalTarget() {
        int value = 0;
        for (int i = 0; i < cells.length; i++) {
            value = value + getCell(i).target;
        }
        return value;
    }

    /**
     * Returns a condition on address records for this quota, with excluded cells joined by AND and
     * included cells by OR. It returns null when a quota question has no address field or its
     * field is not found, or when the finally block picks no condition.
     */
    public String getAutoFilter(ProjectActivity projAct) {
        MDQuestion quest;
        IMSAddressField field;
        String excl = "";
        String incl = "";
        try {
            // With one question, each cell is identified by its first answer id and matched
            // directly on that question's column.
            if (getQuestIds().length == 1) {
                quest = projAct.getQuest(getQuestIds()[0]);
                if (StringUtils.isEmpty(quest.getAddressField()))
                    return null;
                field = projAct.getIMSAddressField(quest.getAddressField());
                if (field == null) {
                    DebugMessage.println("field not found " + quest.getAddressField(), DebugMessage.WARNING);
                    return null;
                }

                for (MDQuotaCell cell : getCells()) {
                    MDAnswer dbAnswer = quest.getAnswerForId(cell.getAnswerIds()[0]);
                    // Filtering cells ('A', 'C', 'O') with no room left, and every 'N' cell, are
                    // excluded. Filtering cells with room left, and every 'B' cell, are included.
                    // Other codes, such as the default 'Y', add nothing.
                    if ((cell.isFilter() && cell.getRemain(this) <= 0) || cell.getFilter() == 'N') {
                        if (!excl.equals("")) excl += " AND ";
                        // Passing exclude=true makes sqlMatch emit the negated test directly, for
                        // example col<>'3' for single-choice code 3.
                        excl += sqlMatch(field, dbAnswer.getCode(), true, quest.getQuestType());
                    } else if (cell.isFilter() || cell.getFilter() == 'B') {
                        if (!incl.equals("")) incl += " OR ";
                        incl += sqlMatch(field, dbAnswer.getCode(), false, quest.getQuestType());
                    }
                }
            } else {
                // Answer codes and question types are keyed by answer id across all questions.
                // fields keeps one address field per question, in questIds order, so the cell
                // loops pair a cell's i-th answer id with the i-th field.
                Hashtable answerCodes = new Hashtable();
                Hashtable questionTypes = new Hashtable();
                Vector fields = new Vector();
                // get all questions for this filter
                for (String fqid : getQuestIds()) {
                    MDQuestion fquest = projAct.getQuest(fqid);
                    if (StringUtils.isEmpty(fquest.getAddressField()))
                        return null;
                    IMSAddressField ffield = projAct.getIMSAddressField(fquest.getAddressField());
                    if (ffield == null) {
                        DebugMessage.println("field not found " + fquest.getAddressField(), DebugMessage.WARNING);
                        return null;
                    }
                    for (int i = 0; i < fquest.getAnswersCount(); i++) {
                        answerCodes.put(fquest.getAnswer(i).getAnswerId(), fquest.getAnswer(i).getCode());
                        questionTypes.put(fquest.getAnswer(i).getAnswerId(), new Character(fquest.getQuestType()));
                    }
                    fields.add(ffield);
                }
                for (MDQuotaCell cell : getCells()) {
                    if (cell.filter == 'C' && cell.getRemain(this) <= 0) {
                        // a full complex cell is only excluded when the cells sharing all but its last answer are full too
                        Vector parentAids = new Vector(Arrays.asList(cell.getAnswerIds()));
                        // Dropping the last id gives the parent combination, and getRemain then
                        // sums the room left in every cell holding all the parent ids. Example:
                        // cells {a1,b1} with 10 of 10 completed and {a1,b2} with 2 of 5 completed
                        // give a parent remain of 0+3=3. So {a1,b1} goes to the include list
                        // instead of being excluded.
                        parentAids.remove(parentAids.size() - 1);
                        Vector aids = new Vector(Arrays.asList(cell.getAnswerIds()));
                        if (getRemain(parentAids) <= 0) {
                            if (!excl.equals("")) excl += " AND ";
                            // Each excluded combination is built from positive matches wrapped in
                            // NOT, so two exclusions read NOT (x AND y) AND NOT (z AND w).
                            excl += " NOT (";
                            for (int i = 0; i < aids.size(); i++) {
                                String aid = (String) aids.get(i);
                                // An answer id that is absent from every question's answers yields
                                // null here, and intValue then throws NullPointerException.
                                Integer dbCode = (Integer) answerCodes.get(aid);
                                field = (IMSAddressField) fields.get(i);
                                Character type = (Character) questionTypes.get(aid);
                                if (i > 0) excl += " AND ";
                                excl += sqlMatch(field, dbCode.intValue(), false, type.charValue());
                            }
                            excl += ")";
                        } else {
                            // While its parent still has room, this full cell's combination stays
                            // in the OR list as a parenthesized AND group.
                            if (StringUtils.isNotEmpty(incl)) incl += " OR ";
                            incl += " (";
                            for (int i = 0; i < aids.size(); i++) {
                                String aid = (String) aids.get(i);
                                Integer dbCode = (Integer) answerCodes.get(aid);
                                field = (IMSAddressField) fields.get(i);
                                Character type = (Character) questionTypes.get(aid);
                                if (i > 0) incl += " AND ";
                                incl += sqlMatch(field, dbCode.intValue(), false, type.charValue());
                            }
                            incl += ")";
                        }
                    } else if ((cell.isFilter() && cell.getFilter() != 'C' && cell.getRemain(this) <= 0)
                            || cell.getFilter() == 'N') {
                        Vector aids = new Vector(Arrays.asList(cell.getAnswerIds()));
                        if (StringUtils.isNotEmpty(excl)) excl += " AND ";
                        excl += " NOT (";
                        for (int i = 0; i < aids.size(); i++) {
                            String aid = (String) aids.get(i);
                            Integer dbCode = (Integer) answerCodes.get(aid);
                            field = (IMSAddressField) fields.get(i);
                            Character type = (Character) questionTypes.get(aid);
                            if (i > 0) excl += " AND ";
                            excl += sqlMatch(field, dbCode.intValue(), false, type.charValue());
                        }
                        excl += ")";
                    } else if ((cell.isFilter() && cell.getRemain(this) > 0) || cell.getFilter() == 'B') {
                        Vector aids = new Vector(Arrays.asList(cell.getAnswerIds()));
                        if (StringUtils.isNotEmpty(incl)) incl += " OR ";
                        incl += " (";
                        for (int i = 0; i < aids.size(); i++) {
                            String aid = (String) aids.get(i);
                            Integer dbCode = (Integer) answerCodes.get(aid);
                            field = (IMSAddressField) fields.get(i);
                            Character type = (Character) questionTypes.get(aid);
                            if (i > 0) incl += " AND ";
                            incl += sqlMatch(field, dbCode.intValue(), false, type.charValue());
                        }
                        incl += ")";
                    }
                }
            }
        } catch (RuntimeException e) {
            // Clearing both strings leaves the finally block no condition to return, so the
            // exception reaches the caller instead of a partial filter.
            incl = "";
            excl = "";
            throw e;
        } finally {
            // use the shorter of the include and exclude conditions
            if (StringUtils.isNotEmpty(incl) && StringUtils.isNotEmpty(excl)) {
                if (incl.length() == 0)
                    incl += "FALSE";
                if (excl.length() == 0)
                    excl += "TRUE";
            }
            // incl is returned only when it is strictly shorter than excl, so a tie returns excl.
            if (incl.length() < excl.length() && StringUtils.isNotEmpty(incl)) {
                // Only the logged copy is cut to 200 characters by cutTooLong; the returned
                // condition is the full string.
                DebugMessage.println(StringUtils.cutTooLong(incl, 200), DebugMessage.MESSAGE);
                return incl;
            } else if (StringUtils.isNotEmpty(excl)) {
                DebugMessage.println(StringUtils.cutTooLong(excl, 200), DebugMessage.MESSAGE);
                return excl;
            }
        }
        return null;

    }

    /**
     * Sums the room left over every cell that contains all the given ids. MDQuotaCell.getRemain
     * never goes below 0, so the sum is 0 only when every matching cell is full or 'N', or when no
     * cell matches.
     */
    private int getRemain(Vector<String> aids) {
        String aidss[] = new String[aids.size()];
        aids.copyInto(aidss);

        MDQuotaCell cells[] = getCellsForIds(aidss);
        int remain = 0;
        for (MDQuotaCell cell : cells) {
            remain += cell.getRemain(this);
        }
        return remain;
    }

    /**
     * A cell matches when its answer ids contain each given id, in any order, so an empty id array
     * matches every cell. The result keeps the order of the cells array.
     */
    private MDQuotaCell[] getCellsForIds(String[] aids) {
        ArrayList cells = new ArrayList();
        for (int i = 0; i < getCellsCount(); i++) {
            MDQuotaCell cell = getCell(i);
            ArrayList cellAids = new ArrayList(Arrays.asList(cell.getAnswerIds()));
            boolean matched = true;
            for (int j = 0; j < aids.length; j++) {
                matched = matched & cellAids.contains(aids[j]);
            }
            if (matched) {
                cells.add(cell);
            }
        }
        return (MDQuotaCell[]) cells.toArray(new MDQuotaCell[0]);
    }

    /**
     * Builds one column test from the field's column name and the answer code, which is quoted as
     * a string literal. For 'S' the test uses = or <>.
     */
    private String sqlMatch(IMSAddressField field, int dbCode, boolean exclude, char questType) {
        if (questType == 'S') {
            if (exclude)
                return field.getColName() + "<>'" + dbCode + "'";
            else
                return field.getColName() + "='" + dbCode + "'";
        } else if (questType == 'M') {
            // 'M' matches the code as one item of a comma-separated list, as in 1,4,7 for code 4.
            if (exclude)
                return "NOT (','||" + field.getColName() + "||',') LIKE '%," + dbCode + ",%'";
            else
                return "(','||" + field.getColName() + "||',') LIKE '%," + dbCode + ",%'";
        }
        // Any other question type yields 1 (true), which matches every row.
        return "1";
    }
}
