/*
 * Android support for a plain Maven build: no Android SDK, no Gradle.
 * Run by gmavenplus-plugin (see pom.xml), which binds project, session and log.
 *
 * Default (phase generate-sources):
 *   1. Every resolved dependency of type aar is unpacked to target/android/aar/ and its Maven
 *      artifact is pointed at the AAR's classes.jar, so kotlinc, javac and surefire see its classes.
 *   2. Debian's aapt (linked against the API 29 framework-res.apk) packages the app's res/ together
 *      with the res/ of every AAR into target/android/resources.ap_, checks that every id in the
 *      committed R.java is what aapt assigned (pin them in res/values/public.xml), and writes
 *      the R classes of the library packages to target/generated-sources/android-r.
 *   3. Writes the manifest Robolectric reads (app manifest + package/uses-sdk + the components and
 *      permissions of the AARs' manifests) and com/android/tools/test_config.properties (test
 *      classpath) pointing Robolectric at it and at resources.ap_.
 * Properties (pom or -D): android.minSdk, android.targetSdk, android.namespace (if the manifest has no
 * package), android.manifest, android.res, android.assets, android.aapt, android.frameworkRes,
 * android.frameworkApi (29), android.mergeManifests (true), android.dropNewerFolders (false).
 *
 * With -Dandroid.lock (or -Dandroid.lock=write): resolves ${android.roots} and
 * ${android.testRoots} the way Gradle does (Gradle module metadata, highest version wins,
 * constraints, KMP 'available-at' redirects) and writes the flat dependency list to
 * target/android/lock.xml ('write' also replaces the list between the android-lock markers
 * in pom.xml). Maven cannot walk AndroidX POMs itself: they name AAR-only artifacts with
 * type jar and pin exact versions that conflict.
 */
import groovy.json.JsonSlurper
import groovy.xml.XmlSlurper
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

File targetDir = new File(project.build.directory)
File work = new File(targetDir, 'android')
def props = project.properties
def prop = { String name, String dflt -> (session.userProperties[name] ?: props[name] ?: dflt) as String }

// ---------------------------------------------------------------- versions (Gradle-like order)
def qualRank = [dev: 0, alpha: 1, a: 1, beta: 2, b: 2, milestone: 3, m: 3, rc: 4, cr: 4, snapshot: 5, ga: 7, final: 7, release: 7, sp: 8]
def cmpVer
cmpVer = { String x, String y ->
    if (x == y) return 0
    if (x == null) return -1
    if (y == null) return 1
    def px = x.toLowerCase().split(/[.\-_+]/), py = y.toLowerCase().split(/[.\-_+]/)
    int n = Math.max(px.length, py.length)
    for (int i = 0; i < n; i++) {
        String p = i < px.length ? px[i] : null, q = i < py.length ? py[i] : null
        if (p == q) continue
        if (p == null) return (q ==~ /\d+/ || !(q in qualRank) || qualRank[q] >= 7) ? -1 : 1
        if (q == null) return (p ==~ /\d+/ || !(p in qualRank) || qualRank[p] >= 7) ? 1 : -1
        boolean np = p ==~ /\d+/, nq = q ==~ /\d+/
        if (np && nq) { int c = (p as BigInteger) <=> (q as BigInteger); if (c) return c; continue }
        if (np) return 1
        if (nq) return -1
        int rp = qualRank.get(p, 6), rq = qualRank.get(q, 6)
        if (rp != rq) return rp <=> rq
        int c = p <=> q
        if (c) return c
    }
    return 0
}
def maxVer = { String a, String b -> cmpVer(a, b) >= 0 ? a : b }

// ================================================================ lock mode
def lock = {
    def repoSystem = session.container.lookup(org.eclipse.aether.RepositorySystem)
    def repoSession = session.repositorySession
    def repos = project.remoteProjectRepositories
    def fetch = { String g, String a, String v, String ext, String classifier = '' ->
        def art = new org.eclipse.aether.artifact.DefaultArtifact(g, a, classifier ?: '', ext, v)
        try {
            repoSystem.resolveArtifact(repoSession, new org.eclipse.aether.resolution.ArtifactRequest(art, repos, null)).artifact.file
        } catch (org.eclipse.aether.resolution.ArtifactResolutionException e) { null }
    }
    def reqVersion = { Map v ->
        String s = v == null ? null : (v.strictly ?: v.requires ?: v.prefer)
        if (s != null && (s.startsWith('[') || s.startsWith('('))) s = s.substring(1).split(/[,\])]/)[0].trim() ?: null
        s
    }
    def pomCache = [:]
    def loadPom
    loadPom = { String g, String a, String v ->
        String key = "$g:$a:$v".toString()
        if (pomCache.containsKey(key)) return pomCache[key]
        File f = fetch(g, a, v, 'pom')
        if (f == null) throw new IllegalStateException("no POM for $key")
        def x = new XmlSlurper().parse(f)
        def parent = x.parent.size() ? loadPom(x.parent.groupId.text(), x.parent.artifactId.text(), x.parent.version.text()) : null
        Map p = [:]
        if (parent) p.putAll(parent.props)
        x.properties.'*'.each { p[it.name()] = it.text() }
        p['project.version'] = x.version.text() ?: parent?.props?.get('project.version')
        p['project.groupId'] = x.groupId.text() ?: parent?.props?.get('project.groupId')
        p['project.parent.version'] = x.parent.version.text()
        def interp
        interp = { String s -> s == null ? null : s.replaceAll(/\$\{([^}]+)\}/) { all, k -> p.containsKey(k) ? interp(p[k]) : all } }
        Map dm = [:]
        if (parent) dm.putAll(parent.dm)
        x.dependencyManagement.dependencies.dependency.each { d -> dm[interp(d.groupId.text()) + ":" + d.artifactId.text()] = interp(d.version.text()) }
        def deps = x.dependencies.dependency.findAll { d ->
            (d.scope.text() in ['', 'compile', 'runtime']) && d.optional.text() != 'true'
        }.collect { d ->
            String dg = interp(d.groupId.text()), da = d.artifactId.text()
            String dv = interp(d.version.text()) ?: dm[dg + ":" + da]
            if (dv?.startsWith('[') || dv?.startsWith('(')) dv = dv.substring(1).split(/[,\])]/)[0].trim()
            [ga: "$dg:$da".toString(), v: dv]
        }
        def r = [props: p, dm: dm, deps: deps, packaging: x.packaging.text() ?: 'jar']
        pomCache[key] = r
        r
    }
    // -> [alias: 'g:a', aliasV: v] or [ext: 'aar'|'jar'|null, classifier, deps: [[ga, v, platform]], cons: [[ga, v]]]
    def metaCache = [:]
    def load = { String ga, String v ->
        String key = "$ga:$v".toString()
        if (metaCache.containsKey(key)) return metaCache[key]
        def (g, a) = ga.split(':')
        def m
        File mf = fetch(g, a, v, 'module')
        if (mf != null) {
            def json = new JsonSlurper().parse(mf)
            def score = { vr ->
                def at = vr.attributes ?: [:]
                if (!(at['org.gradle.category'] in [null, 'library'])) return -1
                if (at['org.gradle.usage'] != 'java-runtime' || at['org.gradle.docstype']) return -1
                def plat = at['org.jetbrains.kotlin.platform.type']
                int s = [androidJvm: 30, jvm: 20].get(plat, plat == null ? 10 : -100)
                if (at['org.gradle.jvm.environment'] == 'android') s += 5
                if (at['com.android.build.api.attributes.BuildTypeAttr'] == 'debug') s -= 3
                s
            }
            def best = json.variants.max { score(it) }
            if (best == null || score(best) < 0) {
                // e.g. kotlin-stdlib-common 2.x: metadata only, nothing for the JVM
                log.debug("android lock: $key has no JVM runtime variant, skipped")
                m = [ext: null, deps: [], cons: []]
            } else if (best.'available-at') {
                def at = best.'available-at'
                m = [alias: "${at.group}:${at.module}".toString(), aliasV: at.version]
            } else {
                def file = best.files ? best.files[0].url as String : null
                String ext = file ? file.substring(file.lastIndexOf('.') + 1) : null
                String base = file ? file.substring(0, file.lastIndexOf('.')) : null
                String classifier = base && base.startsWith("$a-$v-") ? base.substring("$a-$v-".length()) : null
                m = [ext: ext, classifier: classifier,
                     deps: (best.dependencies ?: []).collect { d ->
                         [ga: "${d.group}:${d.module}".toString(), v: reqVersion(d.version), platform: d.attributes?.'org.gradle.category' in ['platform', 'enforced-platform']] },
                     cons: (best.dependencyConstraints ?: []).collect { d -> [ga: "${d.group}:${d.module}".toString(), v: reqVersion(d.version)] }]
            }
        } else {
            def p = loadPom(g, a, v)
            String ext = p.packaging == 'aar' ? 'aar' : (p.packaging == 'pom' ? null : 'jar')
            m = [ext: ext, classifier: null, deps: p.deps.collect { it + [platform: false] }, cons: []]
        }
        metaCache[key] = m
        m
    }
    def platformCons = { String ga, String v ->
        def (g, a) = ga.split(':')
        File mf = fetch(g, a, v, 'module')
        if (mf != null) {
            def json = new JsonSlurper().parse(mf)
            return json.variants.findAll { it.attributes?.'org.gradle.category' == 'platform' }
                    .collectMany { (it.dependencyConstraints ?: []) }.collect { d -> [ga: "${d.group}:${d.module}".toString(), v: reqVersion(d.version)] }
        }
        loadPom(g, a, v).dm.collect { k, val -> [ga: k, v: val] }
    }
    // this registry may serve only some versions: take the lowest served one >= the wanted one
    def servedCache = [:]
    def served = { String ga, String v ->
        String key = "$ga:$v".toString()
        if (servedCache.containsKey(key)) return servedCache[key]
        def (g, a) = ga.split(':')
        String r = v
        if (fetch(g, a, v, 'module') == null && fetch(g, a, v, 'pom') == null) {
            def req = new org.eclipse.aether.resolution.VersionRangeRequest(
                    new org.eclipse.aether.artifact.DefaultArtifact(g, a, '', 'pom', "[$v,)"), repos, null)
            r = repoSystem.resolveVersionRange(repoSession, req).versions*.toString()
                    .sort { x, y -> cmpVer(x, y) }
                    .find { it != v && !(it =~ /(?i)alpha|beta|rc|dev|snapshot/) && (fetch(g, a, it, 'module') || fetch(g, a, it, 'pom')) }
            if (r == null) throw new IllegalStateException("$ga: neither $v nor a newer release is served")
            log.warn("android lock: $ga:$v is not served here, taking $r")
        }
        servedCache[key] = r
        r
    }
    // roots: "g:a:v", "g:a" (version from a platform) or "platform:g:a:v" (a BOM: its versions act as constraints)
    def platforms = []
    def parseRoots = { String s ->
        (s ?: '').split(/[\s,]+/).findAll { it }.collect { String r ->
            boolean plat = r.startsWith('platform:')
            def p = (plat ? r.substring('platform:'.length()) : r).split(':')
            def x = [ga: "${p[0]}:${p[1]}".toString(), v: p.length > 2 ? p[2] : null]
            if (plat) { platforms << x; return null }
            x
        }.findAll { it != null }
    }
    def mainRoots = parseRoots(props['android.roots'] as String)
    def testRoots = parseRoots(props['android.testRoots'] as String)
    def allRoots = mainRoots + testRoots
    def platformVersions = [:]
    platforms.each { pl -> platformCons(pl.ga, pl.v).each { c -> if (c.v) platformVersions[c.ga] = maxVer(platformVersions[c.ga], c.v) } }

    def selected = [:]
    allRoots.each { r -> selected[r.ga] = maxVer(selected[r.ga], r.v ?: platformVersions[r.ga]) }
    Map edges
    Set visited
    boolean changed = true
    int round = 0
    while (changed) {
        changed = false
        round++
        edges = [:].withDefault { [] as LinkedHashSet }
        visited = [] as LinkedHashSet
        def cons = new HashMap(platformVersions)
        def bump = { String ga, String v ->
            if (v != null && cmpVer(v, selected[ga]) > 0) { selected[ga] = v; changed = true }
        }
        def queue = allRoots.collect { it.ga }
        while (queue) {
            String ga = queue.remove(0)
            if (!visited.add(ga)) continue
            String v = selected[ga]
            if (v == null) {
                if (cons[ga] == null) throw new IllegalStateException("no version for $ga")
                continue // version comes from a constraint, next round
            }
            String sv = served(ga, v)
            if (sv != v) { selected[ga] = v = sv; changed = true }
            def m = load(ga, v)
            if (m.alias) {
                bump(m.alias, m.aliasV); edges[ga] << m.alias; queue << m.alias
                continue
            }
            m.deps.each { d ->
                if (d.platform) {
                    if (d.v) platformCons(d.ga, d.v).each { c -> if (c.v) cons[c.ga] = maxVer(cons[c.ga], c.v) }
                } else {
                    bump(d.ga, d.v); edges[ga] << d.ga; queue << d.ga
                }
            }
            m.cons.each { c -> if (c.v) cons[c.ga] = maxVer(cons[c.ga], c.v) }
        }
        visited.each { ga -> if (cons[ga]) bump(ga, cons[ga]) }
        if (round > 50) throw new IllegalStateException('lock resolution does not converge')
    }
    def missing = visited.findAll { selected[it] == null }
    if (missing) throw new IllegalStateException("no version for $missing")

    // topological order, dependents before their dependencies (aapt: earlier -S wins)
    def order = [] as LinkedHashSet
    def seen = [] as Set
    def visit
    visit = { String ga -> if (seen.add(ga)) { edges[ga].each { visit(it) }; order << ga } }
    def reach = { roots -> def s = [] as Set; def st = roots.collect { it.ga }; while (st) { def x = st.pop(); if (s.add(x)) st.addAll(edges[x]) }; s }
    Set mainSet = reach(mainRoots)
    allRoots.each { visit(it.ga) }
    def lines = []
    order.toList().reverse().each { ga ->
        def m = load(ga, selected[ga])
        if (m.alias || m.ext == null) return
        def (g, a) = ga.split(':')
        String v = selected[ga]
        if (fetch(g, a, v, m.ext, m.classifier) == null) throw new IllegalStateException("artifact $ga:$v:${m.ext} not found")
        String scope = ga in mainSet ? '' : '<scope>test</scope>'
        lines << ("<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version>" +
                (m.ext != 'jar' ? "<type>${m.ext}</type>" : '') + (m.classifier ? "<classifier>${m.classifier}</classifier>" : '') + scope +
                "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
    }
    work.mkdirs()
    String block = lines.collect { '    ' + it }.join('\n')
    new File(work, 'lock.xml').text = block + '\n'
    log.info("android lock: ${lines.size()} artifacts (${round} rounds) -> ${new File(work, 'lock.xml')}")
    if (prop('android.lock', '') == 'write') {
        File pom = project.file
        String text = pom.text
        def m = text =~ /(?s)(<!-- android-lock:begin[^>]*-->)(.*?)(\n[ \t]*<!-- android-lock:end -->)/
        if (!m.find()) throw new IllegalStateException('android-lock markers not found in pom.xml')
        pom.text = text.substring(0, m.end(1)) + '\n' + block + text.substring(m.start(3))
        log.info("android lock: rewrote ${pom}")
    }
}

// ================================================================ manifest merge (for Robolectric)
// A small subset of the Gradle manifest merger: permissions, features, <queries> and the
// <application> components of every AAR are added to the app manifest (the app wins on a
// name clash; children of same-named components, e.g. the meta-data of androidx.startup's
// InitializationProvider, are merged); ${applicationId} is replaced; tools:node="remove" is honoured.
def mergeManifests = { String appText, String appPkg, List libs ->
    String A = 'http://schemas.android.com/apk/res/android', T = 'http://schemas.android.com/tools'
    def dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance()
    dbf.namespaceAware = true
    def parse = { String t -> dbf.newDocumentBuilder().parse(new org.xml.sax.InputSource(new StringReader(t))) }
    def doc = parse(appText)
    def root = doc.documentElement
    def elements = { parent -> (0..<parent.childNodes.length).collect { parent.childNodes.item(it) }.findAll { it.nodeType == org.w3c.dom.Node.ELEMENT_NODE } }
    def app = elements(root).find { it.localName == 'application' }
    if (app == null) { app = doc.createElement('application'); root.appendChild(app) }
    def key = { el -> el.localName + ' ' + (el.getAttributeNS(A, 'name') ?: '') }
    def topIndex = elements(root).collectEntries { [key(it), it] }
    def appIndex = elements(app).collectEntries { [key(it), it] }
    def fix
    fix = { el, String libPkg ->
        def attrs = el.attributes
        (0..<attrs.length).collect { attrs.item(it) }.each { at ->
            String v = at.value.replace('${applicationId}', appPkg)
            if (at.namespaceURI == A && at.localName == 'name' && v.startsWith('.') && el.localName != 'uses-permission') v = libPkg + v
            at.value = v
        }
        elements(el).each { fix(it, libPkg) }
    }
    libs.each { l ->
        File f = new File(l.dir, 'AndroidManifest.xml')
        if (!f.exists()) return
        def lroot = parse(f.getText('UTF-8')).documentElement
        elements(lroot).each { el ->
            if (el.getAttributeNS(T, 'node') == 'remove') return
            if (el.localName in ['uses-permission', 'uses-permission-sdk-23', 'uses-feature', 'permission']) {
                def n = doc.importNode(el, true); fix(n, l.pkg)
                if (!topIndex.containsKey(key(n))) { root.insertBefore(n, app); topIndex[key(n)] = n }
            } else if (el.localName == 'queries') {
                def n = doc.importNode(el, true); fix(n, l.pkg); root.insertBefore(n, app)
            } else if (el.localName == 'application') {
                elements(el).each { c ->
                    if (c.getAttributeNS(T, 'node') == 'remove') return
                    def n = doc.importNode(c, true); fix(n, l.pkg)
                    def existing = appIndex[key(n)]
                    if (existing == null) { app.appendChild(n); appIndex[key(n)] = n }
                    else {
                        def have = elements(existing).collect { key(it) } as Set
                        elements(n).each { cc -> if (!(key(cc) in have)) existing.appendChild(cc.cloneNode(true)) }
                    }
                }
            }
        }
    }
    def strip
    strip = { node -> (0..<node.childNodes.length).collect { node.childNodes.item(it) }.each { c ->
        if (c.nodeType == org.w3c.dom.Node.TEXT_NODE && !c.nodeValue.trim()) node.removeChild(c) else strip(c) } }
    strip(root)
    def tf = javax.xml.transform.TransformerFactory.newInstance().newTransformer()
    tf.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, 'yes')
    tf.setOutputProperty('{http://xml.apache.org/xslt}indent-amount', '4')
    def sw = new StringWriter()
    tf.transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(sw))
    sw.toString()
}

// ================================================================ build mode
def build = {
    def unzip = { File zip, File dir ->
        new ZipFile(zip).withCloseable { z ->
            z.entries().each { e ->
                File out = new File(dir, e.name)
                if (!out.canonicalPath.startsWith(dir.canonicalPath + File.separator)) return
                if (e.isDirectory()) { out.mkdirs(); return }
                out.parentFile.mkdirs()
                out.withOutputStream { os -> os << z.getInputStream(e) }
            }
        }
    }
    def classesHandler = new DefaultArtifactHandler('aar')
    classesHandler.extension = 'aar'
    classesHandler.language = 'java'
    classesHandler.addedToClasspath = true

    // 1. unpack AARs, put their classes.jar on the class path
    def libs = []
    def extra = []
    project.artifacts.findAll { it.type == 'aar' }.each { a ->
        File dir = new File(work, "aar/${a.groupId}/${a.artifactId}-${a.version}")
        File aar = a.file
        if (aar.name.endsWith('.aar')) {
            File stamp = new File(dir, '.stamp')
            String sig = "${aar.absolutePath} ${aar.length()} ${aar.lastModified()}"
            if (!stamp.exists() || stamp.text != sig) {
                dir.deleteDir(); dir.mkdirs()
                unzip(aar, dir)
                stamp.text = sig
            }
            File classes = new File(dir, 'classes.jar')
            if (!classes.exists()) { new java.util.jar.JarOutputStream(new FileOutputStream(classes), new java.util.jar.Manifest()).close() }
            a.file = classes
            a.artifactHandler = classesHandler
            new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort()?.each { j ->
                def x = new org.apache.maven.artifact.DefaultArtifact(a.groupId, "${a.artifactId}__${j.name - '.jar'}", a.versionRange, a.scope, 'jar', null, classesHandler)
                x.file = j
                extra << x
            }
        }
        String pkg = null
        File man = new File(dir, 'AndroidManifest.xml')
        if (man.exists()) pkg = new XmlSlurper().parse(man).@package.text()
        libs << [artifact: a, dir: dir, pkg: pkg]
    }
    project.artifacts.addAll(extra)

    // 2. resources
    File manifestSrc = new File(prop('android.manifest', "${project.basedir}/src/main/AndroidManifest.xml"))
    File appRes = new File(prop('android.res', "${project.basedir}/src/main/res"))
    File appAssets = new File(prop('android.assets', "${project.basedir}/src/main/assets"))
    File frameworkRes = new File(prop('android.frameworkRes', '/usr/share/android-framework-res/framework-res.apk'))
    String aapt = prop('android.aapt', 'aapt')
    int frameworkApi = prop('android.frameworkApi', '29') as int
    boolean dropNewerFolders = prop('android.dropNewerFolders', 'false') == 'true'
    String minSdk = prop('android.minSdk', '24'), targetSdk = prop('android.targetSdk', '35')

    // framework attributes the linked framework-res.apk knows
    work.mkdirs()
    File fwAttrsFile = new File(work, "framework-attrs-${frameworkRes.length()}.txt")
    if (!fwAttrsFile.exists()) {
        def p = [aapt, 'dump', 'resources', frameworkRes.path].execute()
        def names = [] as TreeSet
        p.inputStream.eachLine { l -> def mm = l =~ /^\s+spec resource 0x\w+ android:attr\/(\w+):/; if (mm.find()) names << mm.group(1) }
        p.waitFor()
        if (names.size() < 1000) throw new IllegalStateException("could not read attrs from $frameworkRes")
        fwAttrsFile.text = names.join('\n')
    }
    Set fwAttrs = fwAttrsFile.readLines() as Set

    // Debian's aapt is aapt1 linked against API 29. What it cannot take, and the rewrite:
    //  - <id name="x"/> (aapt2 syntax)                    -> <item type="id" name="x"/>
    //  - framework attributes newer than API 29 (android:lStar, android:windowSplashScreen*, ...):
    //    <attr name="android:x"/> in a declare-styleable, <item name="android:x"> in a style and
    //    android:x="..." on an element are left out (the library R index of such a styleable
    //    attribute points at its app-namespace twin, e.g. ColorStateListItem_lStar, or 0)
    def changes = [:].withDefault { 0 }
    def sanitize = { String t, String who ->
        t = t.replaceAll(/<id\s+name="([^"]+)"\s*(?:\/>|>\s*<\/id>)/) { all, n -> changes["$who: <id> -> <item type=id>"]++; "<item type=\"id\" name=\"${n}\"/>" }
        t = t.replaceAll(/<attr\s+name="android:(\w+)"\s*\/>/) { all, n -> if (n in fwAttrs) return all; changes["$who: android:$n"]++; '' }
        t = t.replaceAll(/(?s)<item\s+name="android:(\w+)"\s*>.*?<\/item>/) { all, n -> if (n in fwAttrs) return all; changes["$who: android:$n"]++; '' }
        t = t.replaceAll(/\sandroid:(\w+)="[^"]*"/) { all, n -> if (n in fwAttrs) return all; changes["$who: android:$n"]++; '' }
        // foregroundServiceType flags newer than API 29 (microphone, camera, ...) are unknown to aapt
        t = t.replaceAll(/(android:foregroundServiceType=")([^"]*)"/) { all, a, v ->
            def known = v.split(/\|/).findAll { it in ['dataSync', 'mediaPlayback', 'phoneCall', 'location', 'connectedDevice', 'mediaProjection'] }
            if (known.size() != v.split(/\|/).size()) changes["$who: foregroundServiceType"]++
            "${a}${known.join('|')}\""
        }
        t
    }
    File resRoot = new File(work, 'res')
    resRoot.deleteDir()
    def copyRes = { File src, File dst, String who ->
        if (!src.isDirectory()) return
        src.eachDir { d ->
            def vm = d.name =~ /-v(\d+)(?:-|$)/
            if (dropNewerFolders && vm.find() && (vm.group(1) as int) > frameworkApi) { changes["$who: folder ${d.name}"]++; return }
            d.eachFile { f ->
                if (f.isDirectory()) return
                File of = new File(dst, "${d.name}/${f.name}")
                of.parentFile.mkdirs()
                if (f.name.endsWith('.xml')) of.setText(sanitize(f.getText('UTF-8'), who), 'UTF-8') else of.bytes = f.bytes
            }
        }
    }
    // app first: with several -S, aapt lets the first definition win; the lock lists dependents first
    def resDirs = []
    ([[src: appRes, name: 'app', who: 'app']] +
            libs.collect { [src: new File(it.dir, 'res'), name: "${it.artifact.groupId}/${it.artifact.artifactId}", who: it.artifact.artifactId] }
    ).each { r ->
        File dst = new File(resRoot, r.name as String)
        copyRes(r.src, dst, r.who as String)
        if (dst.isDirectory()) resDirs << dst
    }

    // manifest as a merge would give it: package (namespace) and uses-sdk added when absent;
    // Robolectric reads it as it is, aapt gets it sanitized
    String manText = manifestSrc.getText('UTF-8')
    String ns = prop('android.namespace', '')
    if (!(manText =~ /<manifest\b[^>]*\spackage=/)) {
        if (!ns) throw new IllegalStateException('AndroidManifest.xml has no package: set the android.namespace property')
        manText = manText.replaceFirst(/<manifest\b/, "<manifest package=\"${ns}\"")
    }
    if (!(manText =~ /<uses-sdk\b/)) {
        manText = manText.replaceFirst(/(<manifest\b[^>]*>)/) { all, tag ->
            "${tag}\n    <uses-sdk android:minSdkVersion=\"${minSdk}\" android:targetSdkVersion=\"${targetSdk}\" />"
        }
    }
    String appPkg = new XmlSlurper().parseText(manText).@package.text()
    manText = manText.replace('${applicationId}', appPkg)
    File aaptManifest = new File(work, 'aapt/AndroidManifest.xml')
    aaptManifest.parentFile.mkdirs()
    aaptManifest.setText(sanitize(manText, 'AndroidManifest.xml'), 'UTF-8')
    File manifest = new File(work, 'AndroidManifest.xml')
    manifest.setText(prop('android.mergeManifests', 'true') == 'true' ? mergeManifests(manText, appPkg, libs) : manText, 'UTF-8')
    if (changes) log.info("android: rewritten for aapt (API ${frameworkApi}): " + changes.collect { k, v -> v > 1 ? "$k (x$v)" : k }.join(', '))

    // assets: app first, then AARs (first one wins)
    File assets = new File(work, 'assets')
    assets.deleteDir(); assets.mkdirs()
    ([appAssets] + libs.collect { new File(it.dir, 'assets') }).findAll { it.isDirectory() }.each { ad ->
        ad.eachFileRecurse(groovy.io.FileType.FILES) { f ->
            File o = new File(assets, ad.toPath().relativize(f.toPath()).toString())
            if (!o.exists()) { o.parentFile.mkdirs(); o.bytes = f.bytes }
        }
    }

    File apk = new File(work, 'resources.ap_')
    File rTxt = new File(work, 'R.txt')
    rTxt.delete()
    // aapt writes R.txt only together with -J; that R.java goes unused: the app's R class is the
    // committed one, the library R classes are written below from R.txt
    File rJava = new File(work, 'aapt/r-java')
    rJava.deleteDir(); rJava.mkdirs()
    def cmd = [aapt, 'package', '-f', '--auto-add-overlay', '--no-crunch', '--no-version-vectors',
               '-M', aaptManifest.path, '-I', frameworkRes.path, '-A', assets.path,
               '-F', apk.path, '-J', rJava.path, '--output-text-symbols', work.path]
    resDirs.each { cmd += ['-S', it.path] }
    def proc = cmd.execute()
    def out = new StringBuilder(), err = new StringBuilder()
    proc.waitForProcessOutput(out, err)
    if (proc.exitValue() != 0) {
        new File(work, 'aapt-command.txt').text = cmd.join(' \\\n  ')
        throw new RuntimeException("aapt failed (${proc.exitValue()}):\n${err}\n${out}")
    }
    if (err.toString().trim()) log.debug("aapt: " + err)

    // symbols: "int type name 0x7f..." / "int[] styleable Name { ... }"
    def symbols = [:]
    if (!rTxt.exists()) throw new IllegalStateException("aapt wrote no ${rTxt}")
    rTxt.eachLine { line ->
        def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
        if (m.matches()) symbols["${m.group(2)} ${m.group(3)}"] = [jtype: m.group(1), value: m.group(4)]
    }

    // committed R.java must agree with aapt
    File committedR = project.compileSourceRoots.collect { new File(it, appPkg.replace('.', '/') + '/R.java') }.find { it.exists() }
    if (committedR == null) throw new IllegalStateException("no committed R.java for $appPkg")
    def wrong = []
    String cls = null
    int checked = 0
    committedR.eachLine { line ->
        def c = line =~ /class\s+(\w+)/
        if (c.find() && c.group(1) != 'R') cls = c.group(1)
        def f = line =~ /static\s+(?:final\s+)?int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;/
        if (cls && f.find()) {
            checked++
            def s = symbols["$cls ${f.group(1)}"]
            long want = Long.decode(f.group(2))
            // R.java lists more resources than res defines: only the ids res defines are checked
            if (s == null) checked--
            else if (Long.decode(s.value) != want) wrong << String.format('R.%s.%s: R.java says 0x%08x, aapt assigned %s', cls, f.group(1), want, s.value)
        }
    }
    if (wrong) throw new RuntimeException("committed R.java disagrees with the packaged resources (pin the ids in res/values/public.xml):\n  " + wrong.join('\n  '))
    log.info("android: ${checked} ids of the committed R.java match ${apk.name}")

    // R classes of the library packages, from each AAR's R.txt with the ids aapt assigned
    File genR = new File(targetDir, 'generated-sources/android-r')
    File genTestR = new File(targetDir, 'generated-test-sources/android-r')
    genR.deleteDir(); genTestR.deleteDir()
    int unresolved = 0
    libs.findAll { it.pkg && it.pkg != appPkg }.groupBy { it.pkg }.each { pkg, group ->
        File rRoot = group.every { it.artifact.scope == 'test' } ? genTestR : genR
        def byType = new TreeMap().withDefault { new TreeMap() }
        group.each { l ->
            File rtxt = new File(l.dir, 'R.txt')
            if (!rtxt.exists()) return
            rtxt.eachLine { line ->
                def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) /
                if (!m.find()) return
                String type = m.group(2), name = m.group(3), jtype = m.group(1)
                def s = symbols["$type $name"]
                String value
                if (s != null) value = s.value
                else if (type == 'styleable' && jtype == 'int') {
                    // index of a framework attr left out above: point at its app-namespace twin when there is one
                    def twin = name.replaceFirst(/_android_/, '_')
                    value = symbols["styleable $twin"]?.value ?: '0'
                    unresolved++
                } else { value = jtype == 'int' ? '0' : '{ }'; unresolved++ }
                byType[type][name] = [jtype: jtype, value: value]
            }
        }
        if (!byType) return
        File f = new File(rRoot, pkg.replace('.', '/') + '/R.java')
        f.parentFile.mkdirs()
        f.withWriter('UTF-8') { w ->
            w << "/* Generated by tools/android.groovy from the AARs' R.txt and aapt's ids. */\npackage ${pkg};\n\npublic final class R {\n"
            byType.each { type, entries ->
                w << "    public static final class ${type} {\n"
                entries.each { name, e -> w << "        public static final ${e.jtype} ${name} = ${e.value};\n" }
                w << "    }\n"
            }
            w << "}\n"
        }
    }
    if (unresolved) log.info("android: ${unresolved} library R entries have no resource (left out for aapt)")
    project.addCompileSourceRoot(genR.path)
    project.addTestCompileSourceRoot(genTestR.path)

    // 3. Robolectric's build-system API
    File cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
    cfg.parentFile.mkdirs()
    cfg.setText("android_merged_manifest=${manifest.absolutePath}\n" +
            "android_resource_apk=${apk.absolutePath}\n" +
            "android_custom_package=${appPkg}\n", 'UTF-8')
    log.info("android: ${libs.size()} AARs on the class path, ${resDirs.size()} res folders in ${apk.name}")
}

if (session.userProperties['android.lock'] != null) lock() else build()
