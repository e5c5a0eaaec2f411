/*
 * Holds either no chosen filesystem path or exactly one selected path.
 */
package app.filesystem

import expo.modules.filesystem.FileSystemPath

/**
 * Sealed, so a when over both cases needs no else branch.
 */
sealed class PathSelection {
    object NoSelection : PathSelection()
    class Selected(val path: FileSystemPath) : PathSelection()
}
