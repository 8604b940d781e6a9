// Runs inside Maven (gmavenplus execute, phase initialize). Copies src/main/java and stubs/ into
// target/sources (the build's source directory), leaving out each path listed in
// build/excluded-sources.txt (one path a line, relative to the project, '#' comments; -Dexcluded.list
// names another list to use instead) and in the file that -Dexcluded.extra names, if any.
def base = project.basedir
def out = new File(project.build.directory, 'sources')
def lists = [new File(session.userProperties.getProperty('excluded.list') ?: new File(base, 'build/excluded-sources.txt').path)]
def extra = session.userProperties.getProperty('excluded.extra')
if (extra) lists << new File(extra)
def excluded = lists.collectMany { it.readLines()*.trim().findAll { l -> l && !l.startsWith('#') } } as Set
out.deleteDir(); out.mkdirs()
// classes of files that left the build must not linger
new File(project.build.outputDirectory).deleteDir()
def copied = 0, left = 0
['src/main/java', 'stubs'].each { root ->
    def dir = new File(base, root)
    if (!dir.isDirectory()) return
    dir.eachFileRecurse { f ->
        if (!f.isFile()) return
        def rel = dir.toPath().relativize(f.toPath()).toString()
        if (excluded.contains(root + '/' + rel)) { left++; return }
        def o = new File(out, rel)
        o.parentFile.mkdirs(); o.bytes = f.bytes
        copied++
    }
}
log.info("sources: ${copied} files copied to ${out}, ${left} left out")
