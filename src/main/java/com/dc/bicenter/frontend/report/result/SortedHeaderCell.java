/*
 * Is a HeaderCell whose children come back ordered by caption, reversed when desc is set.
 * getChildCells copies innerCells into a TreeSet on each call, which orders them through
 * compareTo. Captions are compared as dates when dataType is "time" and as plain strings
 * otherwise.
 */
package com.dc.bicenter.frontend.report.result;

import com.dc.bicenter.util.DateUtil;

import java.util.TreeSet;

public class SortedHeaderCell extends HeaderCell implements Comparable {

    private String dataType;
    private String pattern;
    private boolean desc = false;

    public SortedHeaderCell() {}

    public SortedHeaderCell(String dataType, String pattern, boolean desc) {
        this.dataType = dataType;
        this.pattern = pattern;
        this.desc = desc;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean isDesc() {
        return desc;
    }

    public void setDesc(boolean desc) {
        this.desc = desc;
    }

    @Override
    public HeaderCell[] getChildCells() {
        // The TreeSet keeps one element for each group that compares equal, so children with equal
        // captions appear only once in the result.
        TreeSet<HeaderCell> sortedTree = new TreeSet<>(super.innerCells);
        if (isDesc()) {
            return sortedTree.descendingSet().toArray(new HeaderCell[sortedTree.size()]);
        }
        return sortedTree.toArray(new HeaderCell[sortedTree.size()]);
    }

    @Override
    public int compareTo(Object o) {
        HeaderCell right = (HeaderCell) o;
        // A null caption on this side sorts first, checked before the other side.
        if (getCaption() == null) {
            return -1;
        }
        if (right.getCaption() == null) {
            return 1;
        }
        // Each caption is parsed with the pattern cut to fit it. Any parse failure is swallowed,
        // and the code falls through to the string comparison below.
        if ("time".equalsIgnoreCase(dataType)) {
            String leftValue = getCaption();
            String rightValue = right.getCaption();
            try {
                return DateUtil.convertDate(leftValue, trimToPatternEnd(pattern, leftValue))
                        .compareTo(DateUtil.convertDate(rightValue, trimToPatternEnd(pattern, rightValue)));
            } catch (Exception e) {
            }
        } else if ("decimal".equalsIgnoreCase(dataType)) {

        }
        return getCaption().compareTo(right.getCaption());
    }

    /**
     * Cuts the pattern after the last occurrence of the value's final character.
     */
    private String trimToPatternEnd(String format, String value) {
        // When the value's last character does not occur in format, lastIndexOf gives -1 and the
        // result is empty. An empty value throws, which compareTo's catch turns into string
        // comparison.
        return format.substring(0, format.lastIndexOf(value.substring(value.length() - 1)) + 1);
    }

}
