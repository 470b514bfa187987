/*
 * 快速錄入的解析引擎：從一句說話（或打字）揀出日子、時間同項目。
 * CaptureActivity loads this file into a headless WebView and calls
 * taldanixQuick.analyze(payloadString), which returns a JSON string of
 * {text, title, date, time, projectId}. Plain ES5.
 */
var taldanixQuick = (function () {
    var DIGIT = {'零': 0, '〇': 0, '一': 1, '二': 2, '兩': 2, '两': 2, '三': 3, '四': 4,
        '五': 5, '六': 6, '七': 7, '八': 8, '九': 9};
    var NUM = '([0-9０-９]+|[零〇一二兩两三四五六七八九十]+)';
    // Monday = 1 … Sunday = 7
    var WEEKDAY = {'一': 1, '二': 2, '三': 3, '四': 4, '五': 5, '六': 6, '日': 7, '天': 7};
    // 長的字排先，「大後日」唔會當成「後日」。
    var RELATIVE = [['大後日', 3], ['大後天', 3], ['後日', 2], ['後天', 2],
        ['聽日', 1], ['明天', 1], ['明日', 1], ['今日', 0], ['今天', 0]];
    var MORNING = /朝早|上午|早上/;
    var LATER = /下晝|下午|晏晝|夜晚|晚上/;

    /** 阿拉伯數字（含全形）或中文數字 → 整數；讀唔到就 NaN。 */
    function toInt(s) {
        s = s.replace(/[０-９]/g, function (c) {
            return String.fromCharCode(c.charCodeAt(0) - 0xFEE0);
        });
        if (/^[0-9]+$/.test(s)) return parseInt(s, 10);
        var ten = s.indexOf('十');
        if (ten < 0) return s.length === 1 && DIGIT.hasOwnProperty(s) ? DIGIT[s] : NaN;
        if (ten > 1 || s.length - ten > 2) return NaN;
        var tens = ten === 0 ? 1 : DIGIT[s.charAt(0)];
        var unit = s.length - ten === 2 ? DIGIT[s.charAt(ten + 1)] : 0;
        return tens === undefined || unit === undefined ? NaN : tens * 10 + unit;
    }

    function pad(n) { return (n < 10 ? '0' : '') + n; }

    function ymd(d) {
        return d.getFullYear() + '-' + pad(d.getMonth() + 1) + '-' + pad(d.getDate());
    }

    function contains(text, word) {
        return word !== '' && text.indexOf(word) >= 0;
    }

    /** 每個 project 嘅編號或者地址，最長嗰個中先算。 */
    function findProject(text, projects) {
        var best = null;
        for (var i = 0; i < projects.length; i++) {
            var p = projects[i] || {};
            var words = [String(p.projectNumber || ''), String(p.address || '')];
            for (var j = 0; j < words.length; j++) {
                if (contains(text, words[j]) && (best === null || words[j].length > best.word.length)) {
                    best = {id: p.id, word: words[j]};
                }
            }
        }
        return best;
    }

    /** 幾多個用戶常用字、項目編號同地址出現喺呢句度。 */
    function score(text, terms, projects) {
        var n = 0, i;
        for (i = 0; i < terms.length; i++) if (contains(text, String(terms[i] || ''))) n++;
        for (i = 0; i < projects.length; i++) {
            var p = projects[i] || {};
            if (contains(text, String(p.projectNumber || ''))) n++;
            if (contains(text, String(p.address || ''))) n++;
        }
        return n;
    }

    /** The first alternative, unless a later one holds more of the known words. */
    function choose(alts, terms, projects) {
        var best = 0, bestScore = -1;
        for (var i = 0; i < alts.length; i++) {
            var s = score(String(alts[i]), terms, projects);
            if (s > bestScore) { best = i; bestScore = s; }
        }
        return alts.length ? String(alts[best]) : '';
    }

    function dayFrom(today, n) {
        return new Date(today.getFullYear(), today.getMonth(), today.getDate() + n);
    }

    function findDate(text, now) {
        var today = new Date(now.getFullYear(), now.getMonth(), now.getDate());
        var dow = (today.getDay() + 6) % 7 + 1;
        var m = new RegExp(NUM + '月' + NUM + '[日號号]').exec(text);
        if (m) {
            var mo = toInt(m[1]), da = toInt(m[2]);
            if (mo >= 1 && mo <= 12 && da >= 1 && da <= 31) {
                var d = new Date(today.getFullYear(), mo - 1, da);
                // 已過咗嘅月日係明年。
                if (d < today) d = new Date(today.getFullYear() + 1, mo - 1, da);
                return {date: ymd(d), word: m[0]};
            }
        }
        m = /下(?:個|个)?(?:星期|禮拜|礼拜|週|周)([一二三四五六日天])/.exec(text);
        if (m) return {date: ymd(dayFrom(today, 7 - dow + WEEKDAY[m[1]])), word: m[0]};
        m = /(?:星期|禮拜|礼拜|週|周)([一二三四五六日天])/.exec(text);
        // 今個星期未到就係今個星期，過咗就係下一個；講緊今日就係今日。
        if (m) return {date: ymd(dayFrom(today, (WEEKDAY[m[1]] - dow + 7) % 7)), word: m[0]};
        for (var i = 0; i < RELATIVE.length; i++) {
            if (contains(text, RELATIVE[i][0])) {
                return {date: ymd(dayFrom(today, RELATIVE[i][1])), word: RELATIVE[i][0]};
            }
        }
        m = new RegExp(NUM + '[號号]').exec(text);
        if (m) {
            var n = toInt(m[1]);
            if (n >= 1 && n <= 31) {
                // 今個月已過咗嘅號數係下個月。
                var month = n < today.getDate() ? today.getMonth() + 1 : today.getMonth();
                return {date: ymd(new Date(today.getFullYear(), month, n)), word: m[0]};
            }
        }
        return null;
    }

    function findTime(text) {
        var h, min, m = /([0-9０-９]{1,2})[:：]([0-9０-９]{2})/.exec(text);
        if (m) {
            h = toInt(m[1]);
            min = toInt(m[2]);
        } else {
            m = new RegExp(NUM + '[點点](半|' + NUM + '分?)?').exec(text);
            if (!m) return null;
            h = toInt(m[1]);
            min = m[2] === '半' ? 30 : m[3] ? toInt(m[3]) : 0;
        }
        if (!(h >= 0 && h <= 23 && min >= 0 && min <= 59)) return null;
        var words = [m[0]];
        var later = LATER.exec(text), morning = MORNING.exec(text);
        if (later) {
            if (h < 12) h += 12;
            words.push(later[0]);
        } else if (morning) {
            words.push(morning[0]);
        }
        return {time: pad(h) + ':' + pad(min), words: words};
    }

    function cut(text, word) {
        return text.split(word).join('');
    }

    function analyze(payloadString) {
        var p = JSON.parse(payloadString);
        var alts = p.alts || [], terms = p.terms || [], projects = p.projects || [];
        var now = new Date(p.now || new Date().getTime());
        var text = choose(alts, terms, projects);
        // 先摘走項目字，地址入面嘅號數唔會當成日子或者時間。
        var rest = text;
        var project = findProject(rest, projects);
        if (project) rest = cut(rest, project.word);
        var date = findDate(rest, now);
        if (date) rest = cut(rest, date.word);
        var time = findTime(rest);
        if (time) for (var i = 0; i < time.words.length; i++) rest = cut(rest, time.words[i]);
        return JSON.stringify({
            text: text,
            title: rest.replace(/\s+/g, ' ').replace(/^\s+|\s+$/g, ''),
            date: date ? date.date : null,
            time: time ? time.time : null,
            projectId: project ? project.id : null
        });
    }

    return {analyze: analyze};
})();
