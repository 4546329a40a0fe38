/*
 * Passes a date, or part of one, to the reading-statistics queries; a new object has every part
 * unset.
 */
package com.elbelix.myreader.ui.bookshelf;

/**
 * A calendar date split into year, 1-based month and day of month. -1 marks a part that is not
 * known, and the reading-statistics queries drop a condition whose part is -1.
 */
public class DateParts {
    public int year = -1;
    public int month = -1;
    public int day = -1;

    public DateParts() {
    }
}
