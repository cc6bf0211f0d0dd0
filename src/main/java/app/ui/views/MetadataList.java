/*
 * Empty final subclass; all of its behaviour comes from BufferTable.
 */
package app.ui.views;

import support.BufferTable;

public final class MetadataList extends BufferTable {
}
