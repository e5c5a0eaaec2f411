/*
 * Stand-in for expo-file-system (served only for a Gradle/React Native build): a file or folder
 * path, which PathSelection holds.
 */
package expo.modules.filesystem

import android.net.Uri

open class FileSystemPath(val uri: Uri)
