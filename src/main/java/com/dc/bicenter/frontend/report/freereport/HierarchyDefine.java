/*
 * Loads a dimension hierarchy described by per-dimension settings, builds it as a tree of header
 * cells from a database table or SELECT query, and answers lookups of levels, members and
 * descendants over that tree. read picks the hierarchy kind from the store-type setting, fills the
 * common settings and any configured level names, then calls getHierarchy. getHierarchy queries
 * rows ordered by the level id columns, merges consecutive rows that share a leading path into one
 * tree, splices out cells with no id, and records every member in the members map and the tree
 * depth in levelsCount. The lookup methods read that shared state, so getHierarchy has to run
 * before them.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.report.QueryTemplate;
import com.dc.bicenter.frontend.report.metadata.Level;
import com.dc.bicenter.frontend.report.result.Header;
import com.dc.bicenter.frontend.report.result.HeaderCell;
import com.dc.bicenter.interact.fintelligen.FsdDataSrcManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;

public class HierarchyDefine {
    //--属性区
    protected String pack;//setting所在包名
    protected String name;
    protected String storeType;//存储类型


    /**
     * Comma-separated id columns, one per level from top to bottom; only the "flat.table" branch
     * of read sets it.
     */
    private String levelIds;//成员ID字段
    /**
     * Comma-separated caption columns, matched by position to levelIds, so it needs at least as
     * many entries.
     */
    private String levelNames;//成员名称字段
    protected String dataSrcName;//数据源名称

    protected String rsaKey;
    protected String tableName;//广义表的表名 （可以是SQL语句或表名）
    protected String cacheDurance;
    protected String accessControl;//是否启用权限控制
    protected String accessControlClass;//控制类名
    protected String captionPattern;//标题格式
    /**
     * Stays null unless the "hierarchy.level.name" setting lists names; getLevels then builds
     * numbered levels from levelsCount.
     */
    protected List<Level> levels;//层次级定义；级别没有定义名称
    protected String sort;//是否排序
    protected String sortType;//排序方式(caption,key)
    protected String sortPattern;//排序模式
    /**
     * Negative until getHierarchy has run and stored the tree's maximum depth.
     */
    protected int levelsCount = -1;


    /**
     * Keyed by member unique name; when the same id appears under two parents, the cell put later
     * replaces the earlier one.
     */
    protected HashMap<String, HeaderCell> members = new HashMap<String, HeaderCell>();//扁平化成员表

    //--构造函数区
    protected HierarchyDefine() {
    }


    /**
     * Returns null when no store type is configured and throws for an unknown one; otherwise the
     * object is fully configured and already loaded by getHierarchy before it is returned.
     */
    public static HierarchyDefine read(String pack, String name) {

        String hierarchyStoreType = readSetting(pack, name, "hierarchy.store.type");
        if (StringUtil.isNullOrBlank(hierarchyStoreType)) {
            return null;
        }
        HierarchyDefine hierarchy = null;
        if ("flat.table".equalsIgnoreCase(hierarchyStoreType)) {
            hierarchy = new HierarchyDefine();
            hierarchy.levelIds = readSetting(pack, name, "hierarchy.level.member.id");
            hierarchy.levelNames = readSetting(pack, name, "hierarchy.level.member.name");

        } else if ("parent.children.table".equalsIgnoreCase(hierarchyStoreType)) {
            // Parent/child storage takes its own id, name, parent id and root-parent marker
            // columns instead of per-level columns.
            hierarchy = new PCHierarchyDefine(
                    readSetting(pack, name, "hierarchy.child.id")
                    , readSetting(pack, name, "hierarchy.child.name")
                    , readSetting(pack, name, "hierarchy.parent.id")
                    , readSetting(pack, name, "hierarchy.parent.id.null.val")

            );
        } else if ("url".equalsIgnoreCase(hierarchyStoreType)) {
            hierarchy = new UrlHierarchyDefine();
        } else {
            throw new BicenterException(String.format("未知的层次存储类型： '%s'", hierarchyStoreType));
        }

        if (hierarchy != null) {
            hierarchy.pack = pack;
            hierarchy.name = name;
            hierarchy.storeType = hierarchyStoreType;
            hierarchy.dataSrcName = readSetting(pack, name, "hierarchy.datasource");
            hierarchy.rsaKey = DomainSettingManager.getRSAKey(name);


            hierarchy.tableName = readSetting(pack, name, "hierarchy.table.name");
            hierarchy.cacheDurance = readSetting(pack, name, "hierarchy.cache.durance");

            hierarchy.accessControl = readSetting(pack, name, "hierarchy.access.control");
            hierarchy.accessControlClass = readSetting(pack, name, "hierarchy.access.control.class");
            hierarchy.captionPattern = readSetting(pack, name, "hierarchy.caption.pattern");
            hierarchy.sort = readSetting(pack, name, "hierarchy.sort");
            hierarchy.sortType = readSetting(pack, name, "hierarchy.caption.sort.type");
            hierarchy.sortPattern = readSetting(pack, name, "hierarchy.caption.sort.parttern");

            // Level names come from one comma-separated setting; depths are numbered from 0 over
            // the non-blank entries only, so "Region, ,City" gives Region at depth 0 and City at
            // depth 1.
            String levelName = readSetting(pack, name, "hierarchy.level.name");
            if (!StringUtil.isNullOrBlank(levelName)) {
                hierarchy.levels = new LinkedList<Level>();
                int depth = 0;
                String[] lns = levelName.split(",");
                for (String ln : lns) {
                    ln = ln.trim();
                    if (ln.length() > 0) {
                        Level level = new Level();
                        level.setCaption(ln);
                        level.setUniqueName(ln);
                        level.setDepth(depth++);
                        hierarchy.levels.add(level);
                    }
                }
            }

        }
        // Dynamic dispatch means a subclass's own getHierarchy runs here if it overrides this one.
        hierarchy.getHierarchy();
        return hierarchy;
    }


    public void setPackName(String pack) {
        this.pack = pack;
    }

    /**
     * Without a caption pattern, captions are plain names and pass through unchanged.
     */
    public String parseNameFromCaption(String memberCaption, String memberKey) {
        if (StringUtil.isNullOrBlank(captionPattern)) {
            return memberCaption;
        }
        return CaptionPattern.parseNameFromCaption(memberCaption, memberKey, captionPattern);
    }

    //--属性区
    public String getName() {
        return name;
    }

    public String getDataSrcName() {
        return dataSrcName;
    }

    public String getTableName() {
        return tableName;
    }


    public String getCacheDurance() {
        return cacheDurance;
    }

    /**
     * When no level names are configured, levels are synthesized as "0", "1", … up to levelsCount
     * - 1, loading the hierarchy first if levelsCount is still unknown; the result is cached in
     * levels.
     */
    public Level[] getLevels() {
        if (levels == null) {
            if (levelsCount < 0) {
                getHierarchy();
            }
            levels = new LinkedList<Level>();
            for (int i = 0; i < levelsCount; i++) {
                Level level = new Level();
                level.setUniqueName(Integer.toString(i));
                level.setCaption(String.format("第%d层", i));
                level.setDepth(i);
                levels.add(level);
            }
        }

        // Returns a new array, so changing it does not alter the stored list.
        return levels.toArray(new Level[levels.size()]);
    }


    /**
     * Matches unique names case-insensitively; getLevels is called first only so that levels is
     * guaranteed to be filled.
     */
    public int getLevelDepth(String levelName) {
        getLevels();
        for (int i = 0; i < levels.size(); i++) {
            if (levels.get(i).getUniqueName().equalsIgnoreCase(levelName)) {
                return levels.get(i).getDepth();
            }
        }
        throw new BicenterException(String.format("层次%s不存在！",levelName));
    }


    public boolean isAccessControl() {
        return "yes".equalsIgnoreCase(accessControl);
    }

    public String getAccessControlClass() {
        return accessControlClass;
    }

    /**
     * Depth comes from the cell stored by getHierarchy, counted in the loaded tree.
     */
    public int getMemberLevelDepth(String uniqueName) {
        return members.get(uniqueName).getDepth();
    }

    public String getMemberName(String uniqueName) {
        HeaderCell cell = members.get(uniqueName);
        if (cell != null) {
            return cell.getCaption();
        }
        throw new BicenterException(String.format("维度 %s 中 %s 成员 未定义！", name, uniqueName));
    }

    /**
     * "caption" (any case) is answered from the cell caption; any other name is read from the
     * cell's properties.
     */
    public String getMemberProperty(String uniqueName, String propertyName) {
        HeaderCell cell = members.get(uniqueName);
        if (cell != null) {
            if ("caption".equalsIgnoreCase(propertyName)) {
                return cell.getCaption();
            } else {
                return cell.getProperty(propertyName);
            }
        }
        throw new BicenterException(String.format("维度 %s 中 %s 成员 未定义！", name, uniqueName));
    }

    /**
     * Property names are taken from a single member, the first one the HashMap yields, leaving out
     * "pid"; with no members the list is empty.
     */
    public List<String> getMemberProperties() {
        List<String> props = new ArrayList<String>();
        for (HeaderCell cell : this.members.values()) {
            for (Map.Entry<?, ?> entry : cell.getProperties().entrySet()) {
                if (!entry.getKey().toString().equalsIgnoreCase("pid")) {
                    props.add(entry.getKey().toString());
                }
            }
            // Stops after the first member.
            break;
        }
        return props;
    }

    /**
     * Resolves the level name to a depth first, so an unknown level throws before any policy is
     * applied; a policy other than "self" or "leaves" gives an empty list.
     */
    public List<HeaderCell> descendants(String memberUniqueName, String descanderntLevelName, String descandentPolicy) {
        HeaderCell cell = members.get(memberUniqueName);
        int depth = getLevelDepth(descanderntLevelName);
        if ("self".equalsIgnoreCase(descandentPolicy)) {
            return Arrays.asList(cell.getDecendantCells(depth, true));
        } else if ("leaves".equalsIgnoreCase(descandentPolicy)) {
            LinkedList<HeaderCell> children = new LinkedList<HeaderCell>();
            // Scans every depth from the member's own down to the target and keeps only cells with
            // no children, so leaves above the target level are included.
            for (int d = cell.getDepth(); d <= depth; d++) {
                for (HeaderCell decendant : cell.getDecendantCells(d, true)) {
                    if (decendant.getCellCount() <= 0) {
                        children.add(decendant);
                    }
                }
            }
            return children;
        }
        return Collections.emptyList();
    }

    /**
     * Depth here counts steps below the member rather than an absolute level: each loop pass
     * replaces the frontier with the children of its non-leaf cells.
     */
    public List<HeaderCell> descendants(String memberUniqueName, int descanderntLevelDepth, String descandentPolicy) {
        LinkedList<HeaderCell> children = new LinkedList<HeaderCell>();
        HeaderCell cell = members.get(memberUniqueName);
        if ("self".equalsIgnoreCase(descandentPolicy)) {
            LinkedList<HeaderCell> headerCells = new LinkedList<HeaderCell>();
            HeaderCell childCell = null;
            headerCells.add(cell);
            // Trace for depth 0: one pass turns the frontier [member] into the member's direct
            // children; with a negative depth no pass runs and the result is [member].
            for (int i = 0; i < descanderntLevelDepth + 1; i++) {
                LinkedList<HeaderCell> preHeaderCells = new LinkedList<HeaderCell>();
                for (HeaderCell decendant : headerCells) {
                    if (decendant.getChildCells().length <= 0) {
                        children.add(decendant);
                    } else {
                        for (HeaderCell childC : decendant.getChildCells()) {
                            preHeaderCells.add(childC);
                        }
                    }
                }
                headerCells = preHeaderCells;
            }
            // The returned list is the final frontier, so it holds the cells exactly
            // descanderntLevelDepth + 1 steps down.
            children = headerCells;

        } else if ("leaves".equalsIgnoreCase(descandentPolicy)) {
            // A negative depth means no limit: every lowest cell under the member.
            if(descanderntLevelDepth<0){
                for (HeaderCell c : cell.getLowestCells()) {
                    children.add(c);
                }
                return children;
            }else {
                LinkedList<HeaderCell> headerCells = new LinkedList<HeaderCell>();
                HeaderCell childCell = null;
                headerCells.add(cell);
                // Stops early when a frontier runs out, which happens once every branch has ended
                // in a leaf.
                for (int i = 0; i < descanderntLevelDepth + 1 && headerCells != null && headerCells.size() > 0; i++) {
                    LinkedList<HeaderCell> preHeaderCells = null;
                    // On the last pass no next frontier is built, so cells at that step that still
                    // have children are left out and only leaves are kept; trace for depth 1: the
                    // member's children that are leaves are returned, and a leaf member returns
                    // itself.
                    if (i == descanderntLevelDepth) {
                        preHeaderCells = null;
                    } else {
                        preHeaderCells = new LinkedList<HeaderCell>();
                    }
                    for (HeaderCell decendant : headerCells) {
                        if (decendant.getChildCells().length <= 0) {
                            children.add(decendant);
                        } else if (preHeaderCells != null) {
                            for (HeaderCell childC : decendant.getChildCells()) {
                                preHeaderCells.add(childC);
                            }
                        }
                    }
                    headerCells = preHeaderCells;
                }
            }
        }
        return children;
    }


    /**
     * Positive when the member sits above the given depth, zero at the same depth, negative below;
     * trace: member depth 1 against 2 gives compareTo -1, negated to 1.
     */
    public int compareLevel(String memberUniqueName, int levelDepth) {
        int depth = members.get(memberUniqueName).getDepth();
        return -Integer.valueOf(depth).compareTo(levelDepth);
    }

    /**
     * Compares the first member's depth against the depth of the second member.
     */
    public int compareLevel(String memberUniqueName1, String memberUniqueName2) {
        int levelDepth = members.get(memberUniqueName2).getDepth();
        return compareLevel(memberUniqueName1, levelDepth);
    }

    /**
     * Each call queries the source again; the tree is only returned, while members and levelsCount
     * are updated as side effects.
     */
    public Header getHierarchy() {
        final String[] levelIds = this.levelIds.split(",");
        final String[] levelNames = this.levelNames.split(",");
        // The number of id columns fixes how many cells each row contributes to the tree.
        final int levelCount = levelIds.length;
        Connection conn = null;
        QueryRunner qRunner = QueryTemplate.createRunner(pack, dataSrcName);
        try {
            conn = DataSrcManager.getConnection(pack, dataSrcName);
            DatabaseMetaData metaData = conn.getMetaData();
            // Rows come back sorted by all level id columns, so rows sharing a leading path are
            // next to each other and can be merged by comparing each row only with the row before
            // it.
            Header headerRoot = qRunner.query(conn, buildQuery(metaData.getDatabaseProductName(), tableName, levelIds), new ResultSetHandler<Header>() {

                @Override
                public Header handle(ResultSet rs) throws SQLException {
                    Header rootHeader = new Header();
                    while (rs.next()) {
                        // Until cleanup every row adds a chain of levelCount cells, so the last
                        // lowest cell is the previous row's leaf, and walking up its containers
                        // rebuilds that row's full path.
                        HeaderCell[] headerCells = rootHeader.getLowestCells();
                        HeaderCell[] oldHeaderCells = new HeaderCell[levelCount];
                        if (headerCells.length > 0) {
                            oldHeaderCells[levelCount - 1] = headerCells[headerCells.length - 1];
                            for (int i = levelCount - 2; i >= 0; i--) {
                                oldHeaderCells[i] = oldHeaderCells[i + 1].getContainer();
                            }
                        }

                        HeaderCell[] headerCells2 = new HeaderCell[levelCount];
                        for (int i = 0; i < levelCount; i++) {
                            headerCells2[i] = readCell(rs, levelIds[i], levelNames[i]);
                        }

                        HeaderCell currentHeaderCell = rootHeader;
                        // Walks down the levels reusing the previous row's cells while the path
                        // matches; once a level differs, every deeper level fails isSamePath too
                        // and gets new cells. Trace: previous row (A, A1) and current row (A, A2)
                        // reuse A and add A2 under it.
                        for (int i = 0; i < oldHeaderCells.length; i++) {
                            if (!isSamePath(oldHeaderCells[i], headerCells2, i)) {
                                currentHeaderCell.addCell(headerCells2[i]);
                                // Only newly created cells are registered, so a member repeated on
                                // consecutive rows is stored once.
                                members.put(headerCells2[i].getMemberUniqueName(), headerCells2[i]);
                                currentHeaderCell = headerCells2[i];
                            } else {
                                currentHeaderCell = oldHeaderCells[i];
                            }
                        }
                    }
                    // Runs after all rows, when the full chains that the path reconstruction above
                    // relies on are no longer needed.
                    removeUnnamedCell(rootHeader);
                    return rootHeader;
                }


                // A cell with a container and a blank id is removed and its children are attached
                // to its container in its place, after its own subtree has been processed; the
                // root has no container and is always kept. Trace: row (A, null) leaves A as a
                // leaf.
                private void removeUnnamedCell(HeaderCell cell) {
                    HeaderCell container = cell.getContainer();
                    if (container == null || !StringUtil.isNullOrBlank(cell.getMemberUniqueName())) {
                        for (HeaderCell c : cell.getChildCells()) {
                            removeUnnamedCell(c);
                        }
                    } else {
                        if (cell.getCellCount() > 0) {
                            for (HeaderCell c : cell.getChildCells()) {
                                removeUnnamedCell(c);
                            }
                        }
                        container.removeCell(cell);
                        for (HeaderCell c : cell.getChildCells()) {
                            container.addCell(c);
                        }
                    }
                }

                // Compares the current row's cells from the given level up to the top with the
                // previous row's cell and its containers; no previous cell (the first row) or any
                // null id gives false, so cells with no id are never reused.
                private boolean isSamePath(HeaderCell previousHeaderCell, HeaderCell[] headerCells, int levelDepth) {
                    HeaderCell currenCell = headerCells[levelDepth];
                    if (previousHeaderCell == null || currenCell == null) {
                        return false;
                    }
                    if (previousHeaderCell.getMemberUniqueName() == null || currenCell.getMemberUniqueName() == null) {
                        return false;
                    }
                    HeaderCell pC = previousHeaderCell;
                    HeaderCell cC = currenCell;
                    for (int i = levelDepth; i >= 0; i--) {
                        if (cC == null) {
                            return false;
                        }
                        if (pC.getMemberUniqueName() == null || !pC.getMemberUniqueName().equals(cC.getMemberUniqueName())) {
                            return false;
                        }
                        pC = pC.getContainer();
                        if (i > 0) {
                            cC = headerCells[i - 1];
                        }
                    }
                    return true;
                }


                // Reads the id and caption columns of one level; with a caption pattern the
                // caption is rebuilt from both values.
                private HeaderCell readCell(ResultSet rs, String idColName, String nameColName) throws SQLException {
                    String name = rs.getString(nameColName);
                    String uniqueName = rs.getString(idColName);
                    if (!StringUtil.isNullOrBlank(captionPattern)) {
                        name = CaptionPattern.getCaption(uniqueName, name, captionPattern);
                    }
                    HeaderCell cell = new HeaderCell();
                    cell.setCaption(name);
                    cell.setMemberUniqueName(uniqueName);
                    // The member name is set to the id, not to the caption.
                    cell.setMemberName(uniqueName);
                    return cell;
                }
            });
            // Read after the blank-id cells are removed, so it reflects the cleaned tree;
            // getLevels uses it to number levels.
            levelsCount = headerRoot.getMaxDepth();
            return headerRoot;

        } catch (Exception e) {
            // Any failure, including SQL errors from the handler, is rethrown unchecked with the
            // original as its cause.
            throw new RuntimeException("", e);
        } finally {
            if (conn != null) {
                try {
                    DbUtils.close(conn);
                } catch (SQLException e) {
                    LoggerAgent.error(FsdDataSrcManager.class, "", e);
                }
            }
        }
    }

    /**
     * Reads this.tableName rather than its tableName parameter. A SELECT is wrapped as a derived
     * table aliased t; on HSQLDB, identifiers are double-quoted. Trace: table dim_region with
     * columns c1,c2 gives select * from "dim_region" order by "c1","c2" on HSQLDB and select *
     * from dim_region order by c1,c2 elsewhere.
     */
    private String buildQuery(String dbName, String tableName, final String[] colNames) {
        String tbName = this.tableName;
        if (isSql(this.tableName)) {
            tbName = String.format("(%s) t", this.tableName);
        }
        // Chosen by whether the product name reported by the JDBC driver contains "hsql", in any
        // case.
        if (dbName.toLowerCase().indexOf("hsql") >= 0) {
            StringBuilder sb = new StringBuilder();
            for (String colName : colNames) {
                sb.append("\"").append(colName).append("\"").append(",");
            }
            sb.setLength(sb.length() - 1);
            return String.format(isSql(this.tableName) ? "select * from %s order by %s" : "select * from \"%s\" order by %s", tbName, sb);
        } else {
            StringBuilder sb = new StringBuilder();
            for (String col : colNames) {
                sb.append(col).append(",");
            }
            sb.setLength(sb.length() - 1);
            return String.format("select * from %s order by %s", tbName, sb);
        }

    }


    /**
     * Tests this.tableName, not the argument: a value that, lowercased, starts with optional
     * whitespace and "select" and later contains "from" counts as a query.
     */
    protected boolean isSql(String sql) {
        if (tableName.toLowerCase().matches("\\s*select.*from.*")) {
            return true;
        }
        return false;
    }

    /**
     * Keys are "<dimension>.<key>" with both parts trimmed, for example "region.hierarchy.sort".
     */
    private static String settingKey(String dimName, String key) {
        return String.format("%s.%s", dimName.trim(), key.trim());
    }

    private static String readSetting(String packName, String dimName, String key) {
        String value = DomainSettingManager.getSetting(packName, settingKey(dimName, key));
        // Values are trimmed; a missing setting stays null.
        if (value != null) value = value.trim();
        return value;
    }


}
