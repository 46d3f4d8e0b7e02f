/*
 * Stand-in for the host framework's class taiji.snappy.web.pagination.WebPagination: one page of a
 * paged query.
 */
package taiji.snappy.web.pagination;

import java.util.List;

import taiji.snappy.db.DataObject;

public class WebPagination {

    private final List<DataObject> rows;

    private final int currentPage;

    private final int pageSize;

    private final int totalRows;

    public WebPagination(List<DataObject> rows, int currentPage, int pageSize, int totalRows) {
        this.rows = rows;
        this.currentPage = currentPage;
        this.pageSize = pageSize;
        this.totalRows = totalRows;
    }

    public List<DataObject> getRows() {
        return rows;
    }

    public int getTotalRows() {
        return totalRows;
    }
}
