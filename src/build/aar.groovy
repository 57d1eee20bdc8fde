// AAR classes onto the class path, AAR res/ linked by aapt with the app's res (aapt writes the R classes: -m -J),
// and src/main/java less the build.excludes list (pom.xml) handed to kotlinc and javac.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

def target = new File(project.build.directory)
def handler = new DefaultArtifactHandler('aar')
handler.extension = 'jar'
handler.language = 'java'
handler.addedToClasspath = true

def resDirs = []
def packages = new TreeSet<String>()
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def zip = new ZipFile(a.file)
    try {
        def dir = new File(target, "aar/${a.groupId}/${a.artifactId}")
        def resEntries = zip.entries().findAll { !it.directory && it.name.startsWith('res/') }
        def manifest = zip.getEntry('AndroidManifest.xml')
        if (resEntries && manifest) {
            def m = zip.getInputStream(manifest).getText('UTF-8') =~ /package="([^"]+)"/
            if (m.find()) packages << m.group(1)
            def res = new File(dir, 'res')
            res.deleteDir()
            resEntries.each { e ->
                def f = new File(dir, e.name)
                f.parentFile.mkdirs()
                if (e.name.endsWith('.xml')) {
                    // aapt (v1) lacks aapt2's <id name=""/> and knows no attrs newer than its API-29 framework-res.apk
                    f.text = zip.getInputStream(e).getText('UTF-8')
                        .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                        .replaceAll(/\s+android:lStar="[^"]*"/, '')
                } else f.bytes = zip.getInputStream(e).bytes
            }
            resDirs << res
        }
        def jars = zip.entries().findAll { it.name == 'classes.jar' || (it.name.startsWith('libs/') && it.name.endsWith('.jar')) }
        if (!jars) return
        def out = new File(dir, "${a.artifactId}-${a.baseVersion}.jar")
        if (!out.exists() || out.lastModified() < a.file.lastModified()) {
            out.parentFile.mkdirs()
            def seen = new HashSet<String>()
            new ZipOutputStream(new FileOutputStream(out)).withCloseable { zos ->
                jars.each { je ->
                    def zis = new ZipInputStream(zip.getInputStream(je))
                    for (ZipEntry e = zis.nextEntry; e != null; e = zis.nextEntry) {
                        if (seen.add(e.name)) { zos.putNextEntry(new ZipEntry(e.name)); zos << zis; zos.closeEntry() }
                    }
                }
            }
        }
        a.file = out
        a.artifactHandler = handler
    } finally { zip.close() }
}
def rDir = new File(target, 'generated-sources/aapt-r')
rDir.deleteDir(); rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res'] +
          resDirs.collectMany { ['-S', it.path] } +
          ['--extra-packages', packages.join(':'), '-J', rDir.path,
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-F', new File(target, 'resources.ap_').path]
def proc = new ProcessBuilder(cmd).directory(project.basedir).redirectErrorStream(true).start()
def text = proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + text)
// R classes written by hand in src/main/java (same pinned ids) win over aapt's
def src = new File(project.basedir, 'src/main/java')
src.eachFileRecurse { f -> if (f.name == 'R.java') new File(rDir, src.toPath().relativize(f.toPath()).toString()).delete() }
project.addCompileSourceRoot(rDir.path)

// an entry starting with ! takes a path back out of the folders listed; the longest entry over a path decides
def entries = (project.properties['build.excludes'] ?: '').split(/\s+/).findAll { it }
def under = { String rel, String it -> rel == it || rel.startsWith(it + '/') }
def copy = new File(target, 'filtered-src')
copy.deleteDir()
src.eachFileRecurse { f ->
    def rel = src.toPath().relativize(f.toPath()).toString()
    def decides = entries.findAll { under(rel, it - ~/^!/) }.max { (it - ~/^!/).length() }
    if (f.isFile() && (decides == null || decides.startsWith('!'))) {
        def out = new File(copy, rel)
        out.parentFile.mkdirs()
        out.bytes = f.bytes
    }
}
project.compileSourceRoots.remove(src.path)
project.addCompileSourceRoot(copy.path)
// stand-ins for outside code (README): libraries the sources import, and hosts and servers the runs and tests start
project.addCompileSourceRoot(new File(project.basedir, 'stubs/lib').path)
project.addTestCompileSourceRoot(new File(project.basedir, 'stubs/hosts').path)
