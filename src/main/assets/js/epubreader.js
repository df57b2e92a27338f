/*
 * epubreader.js: injected into every chapter by EpubWebView30 (before </head>).
 * The reader calls these globals through loadUrl("javascript:...") and answers through the
 * MYHTMLOUT bridge (EpubWebView.JsBridge).
 *
 * Sections:
 *   1. Reading: style rules and tap hit test
 *   2. Selection, highlights and notes
 *   3. Search
 */

/* ===== 1. Reading: style rules and tap hit test ===== */

/** Adds a style element with one rule; global so applyReaderStyle can call it at top level. */
function addCSSRule(selector, newRule) {
	var styleElement = document.createElement('style');
	styleElement.setAttribute('type', 'text/css');
	styleElement.appendChild(document.createTextNode(selector + '{' + newRule + ';}'));
	document.head.appendChild(styleElement);
}

/**
 * Returns "kind;;;;;url;;;;;x;;;;;y" for the element under the view point (x, y): kind is
 * a, img, audio, video, highlightOrNote (url from MyApp_highlightInfo) or other; url is the link
 * or source ("" for other). x and y are returned
 * as given, so a plain tap still turns pages.
 */
function GetLinkAtPoint(x, y) {
	var ratio = window.devicePixelRatio || 1;
	var e = document.elementFromPoint(x / ratio, y / ratio);
	var kind = 'other';
	var url = '';
	while (e && e.nodeType == 1) {
		var tag = e.tagName.toLowerCase();
		if (e.hasAttribute('data-tag')) {
			kind = 'highlightOrNote';
			url = MyApp_highlightInfo(e);
			break;
		}
		if (tag == 'a' && e.href) {
			kind = 'a';
			url = e.href;
			break;
		}
		if (tag == 'img' || tag == 'audio' || tag == 'video') {
			kind = tag;
			url = e.src || '';
			break;
		}
		e = e.parentNode;
	}
	return kind + ';;;;;' + url + ';;;;;' + Math.round(x) + ';;;;;' + Math.round(y);
}

/* ===== 2. Selection, highlights and notes ===== */

/*
 * A highlight or note is a set of spans (one per text node it covers) sharing data-tag, with
 * data-range "startXPath,startOffset,endXPath,endOffset" (the key the reader stores it under),
 * data-note (the URI-encoded note, "" for a highlight) and data-orig. An XPath names a text node
 * in the page as it is with the highlights before it applied: element steps count same-named
 * elements (not highlight spans), the last step counts the text nodes of the parent. Wrapping a
 * piece always leaves a text node before and after the span (maybe empty), so a highlight adds
 * one text node to its parent, as BookDataManager.adjustHighlightRanges reckons, and removing it
 * joins the three again.
 */
var MyApp_tagCount = 0;
var MyApp_newSpans = [];
var MyApp_pending = [];
var MyApp_foundSpans = [];
var MyApp_bodySnapshot = null;
var MyApp_last = {word: '', xpaths: '', added: 0};

function MyApp_isMark(n) {
	return n && n.nodeType == 1 && n.hasAttribute('data-tag');
}

function MyApp_marks(attr, value) {
	var all = document.querySelectorAll('span[data-tag]');
	var list = [];
	for (var i = 0; i < all.length; i++) {
		if (all[i].getAttribute(attr) == value) {
			list.push(all[i]);
		}
	}
	return list;
}

function MyApp_xpath(node) {
	var n = 1;
	for (var s = node.previousSibling; s; s = s.previousSibling) {
		if (s.nodeType == 3) n++;
	}
	var path = '/text()[' + n + ']';
	for (var e = node.parentNode; e && e.nodeType == 1; e = e.parentNode) {
		var i = 1;
		for (var p = e.previousSibling; p; p = p.previousSibling) {
			if (p.nodeType == 1 && p.nodeName == e.nodeName && !MyApp_isMark(p)) i++;
		}
		path = '/' + e.nodeName.toLowerCase() + '[' + i + ']' + path;
	}
	return path;
}

function MyApp_nodeAt(path) {
	var steps = path.split('/');
	var node = document;
	for (var k = 1; k < steps.length && node; k++) {
		var m = /^(.+)\[(\d+)\]$/.exec(steps[k]);
		var n = m ? +m[2] : 0;
		var found = null;
		for (var c = node.firstChild; c && !found; c = c.nextSibling) {
			var hit = m[1] == 'text()' ? c.nodeType == 3
					: c.nodeType == 1 && c.nodeName.toLowerCase() == m[1] && !MyApp_isMark(c);
			if (hit && --n == 0) found = c;
		}
		node = found;
	}
	return node;
}

/** The text nodes of the body, in page order. */
function MyApp_texts() {
	var list = [];
	var walker = document.createTreeWalker(document.body, 4, null, false);
	while (walker.nextNode()) list.push(walker.currentNode);
	return list;
}

/** A point as the count of body characters before it. */
function MyApp_toChars(container, offset) {
	var r = document.createRange();
	r.setStart(document.body, 0);
	r.setEnd(container, offset);
	return r.toString().length;
}

/** A character count back to [textNode, offset]; an end takes the earlier of two nodes. */
function MyApp_fromChars(chars, isEnd) {
	var texts = MyApp_texts();
	var at = 0;
	for (var i = 0; i < texts.length; i++) {
		var len = texts[i].data.length;
		if (chars < at + len || (isEnd && chars == at + len)) return [texts[i], chars - at];
		at += len;
	}
	return texts.length ? [texts[texts.length - 1], texts[texts.length - 1].data.length] : null;
}

/** Wraps body characters [start, end) in spans of a new tag; returns the spans. */
function MyApp_wrap(start, end, colour, range, note) {
	var tag = 'hl' + (++MyApp_tagCount);
	var spans = [];
	var xpaths = [];
	var texts = MyApp_texts();
	var at = 0;
	for (var i = 0; i < texts.length; i++) {
		var t = texts[i];
		var len = t.data.length;
		var a = Math.max(start - at, 0);
		var b = Math.min(end - at, len);
		at += len;
		if (a >= b || (!/\S/.test(t.data.substring(a, b)) && at - len > start && at < end)) continue;
		xpaths.push(MyApp_xpath(t));
		var piece = t.splitText(a);
		piece.splitText(b - a);
		var span = document.createElement('span');
		span.setAttribute('data-tag', tag);
		span.setAttribute('data-range', range);
		span.setAttribute('data-note', note);
		span.setAttribute('data-orig', '0');
		span.style.backgroundColor = colour;
		piece.parentNode.insertBefore(span, piece);
		span.appendChild(piece);
		spans.push(span);
	}
	MyApp_last.xpaths = xpaths.join(';');
	MyApp_last.added = spans.length;
	return spans;
}

/** Takes a span out, joining its text with the text nodes beside it. */
function MyApp_unwrap(span) {
	var parent = span.parentNode;
	var prev = span.previousSibling;
	var next = span.nextSibling;
	var text = span.textContent;
	if (prev && prev.nodeType == 3) {
		prev.data += text + (next && next.nodeType == 3 ? next.data : '');
		if (next && next.nodeType == 3) parent.removeChild(next);
		parent.removeChild(span);
	} else {
		parent.replaceChild(document.createTextNode(text), span);
	}
}

/**
 * Highlights the selection (a note when isNote) and returns its range
 * "startXPath,startOffset,endXPath,endOffset". Highlights and notes it overlaps are reported to
 * MYHTMLOUT.getRepeatedHighlightOrNote, taken out and merged into it.
 */
function MyApp_HighlightSelectedString(isNote, colour) {
	var sel = window.getSelection();
	MyApp_last = {word: '', xpaths: '', added: 0};
	if (!sel.rangeCount || sel.isCollapsed) return '';
	var r = sel.getRangeAt(0);
	var start = MyApp_toChars(r.startContainer, r.startOffset);
	var end = MyApp_toChars(r.endContainer, r.endOffset);
	var marks = document.querySelectorAll('span[data-tag]');
	var merged = {};
	for (var i = 0; i < marks.length; i++) {
		var m = marks[i];
		var from = MyApp_toChars(m, 0);
		var to = from + m.textContent.length;
		if (to <= start || from >= end) continue;
		var tag = m.getAttribute('data-tag');
		start = Math.min(start, from);
		end = Math.max(end, to);
		if (!merged[tag]) {
			merged[tag] = [];
			var note = m.getAttribute('data-note');
			window.MYHTMLOUT.getRepeatedHighlightOrNote(note, m.getAttribute('data-range'), 0,
					note ? decodeURIComponent(note) : '', 0);
		}
		merged[tag].push(m);
	}
	for (var t in merged) {
		for (var j = 0; j < merged[t].length; j++) MyApp_unwrap(merged[t][j]);
	}
	var s = MyApp_fromChars(start, false);
	var e = MyApp_fromChars(end, true);
	var range = MyApp_xpath(s[0]) + ',' + s[1] + ',' + MyApp_xpath(e[0]) + ',' + e[1];
	var word = '';
	var texts = MyApp_texts();
	var at = 0;
	for (var k = 0; k < texts.length; k++) {
		word += texts[k].data.substring(Math.max(start - at, 0), Math.max(end - at, 0));
		at += texts[k].data.length;
	}
	MyApp_newSpans = MyApp_wrap(start, end, colour, range, '');
	MyApp_last.word = word;
	sel.removeAllRanges();
	return range;
}

function MyApp_getSelectedWord() {
	return MyApp_last.word;
}

/** Overlapped highlights are taken out before the range is measured, so none stays in it. */
function MyApp_getOriginalSpanCountInRange() {
	return 0;
}

function MyApp_getOriginalChildNodesXpathInRange() {
	return MyApp_last.xpaths;
}

function MyApp_getAddedSpanCountBetweenRange2() {
	return MyApp_last.added;
}

function MyApp_ChangeNewAddedHighlightWithColor(colour) {
	for (var i = 0; i < MyApp_newSpans.length; i++) MyApp_newSpans[i].style.backgroundColor = colour;
}

/** Keeps the highlight just added, in its colour. */
function MyApp_SaveNewAddedHighlightWithColor(colour) {
	MyApp_ChangeNewAddedHighlightWithColor(colour);
	MyApp_newSpans = [];
}

/**
 * Applies a stored highlight (note "" ) or note. One whose text node is not there yet waits
 * until the highlights before it are applied.
 */
function MyApp_HighlightAllSelectedString(startXPath, startOffset, endXPath, endOffset, colour, note) {
	MyApp_pending.push([startXPath, +startOffset, endXPath, +endOffset, colour, note]);
	for (var i = 0; i < MyApp_pending.length; i++) {
		var h = MyApp_pending[i];
		var s = MyApp_nodeAt(h[0]);
		var e = MyApp_nodeAt(h[2]);
		if (s && e && s.nodeType == 3 && e.nodeType == 3 && h[1] <= s.data.length && h[3] <= e.data.length) {
			var start = MyApp_toChars(s, h[1]);
			var end = MyApp_toChars(e, h[3]);
			if (start < end) {
				MyApp_wrap(start, end, h[4], h.slice(0, 4).join(','), h[5]);
				MyApp_pending.splice(i, 1);
				i = -1;
			}
		}
	}
}

/** Keeps the note on the note just added (tag '') or on the highlight or note with the tag. */
function MyApp_SaveNoteHighlight(note, tag) {
	var spans = tag ? MyApp_marks('data-tag', tag) : MyApp_newSpans;
	for (var i = 0; i < spans.length; i++) {
		spans[i].setAttribute('data-note', note);
		spans[i].style.textDecoration = '';
	}
	if (!tag) MyApp_newSpans = [];
}

/** Removes the highlight or note with the tag, or the one just added (tag ''). */
function MyApp_DeleteNoteHighlight(tag) {
	var spans = tag ? MyApp_marks('data-tag', tag) : MyApp_newSpans;
	for (var i = 0; i < spans.length; i++) MyApp_unwrap(spans[i]);
	if (!tag) MyApp_newSpans = [];
}

function showUnderLineForNoteArea(tag) {
	var spans = MyApp_marks('data-tag', tag);
	for (var i = 0; i < spans.length; i++) spans[i].style.textDecoration = 'underline';
}

function clearUnderLineForNoteArea(tag) {
	var spans = MyApp_marks('data-tag', tag);
	for (var i = 0; i < spans.length; i++) spans[i].style.textDecoration = '';
}

function MyApp_GetHTMLBody() {
	MyApp_bodySnapshot = document.body.innerHTML;
}

/** Puts back the body saved by MyApp_GetHTMLBody (a new note cancelled after a merge). */
function MyApp_ReplaceHTMLBodyWithString() {
	document.body.innerHTML = MyApp_bodySnapshot;
	MyApp_newSpans = [];
}

/** Finds the spans stored under the range, for MyApp_resetNewRangeStringForSpan. */
function MyApp_getOriginalSelectedSpans(range) {
	MyApp_foundSpans = MyApp_marks('data-range', range);
}

/** Gives the spans found last the range they are now stored under. */
function MyApp_resetNewRangeStringForSpan(range) {
	for (var i = 0; i < MyApp_foundSpans.length; i++) MyApp_foundSpans[i].setAttribute('data-range', range);
}

/** The url part of a tap on a highlight or note: "note,||||,tag,||||,range,||||,origSpanCount". */
function MyApp_highlightInfo(span) {
	return (span.getAttribute('data-note') || 'null') + ',||||,' + span.getAttribute('data-tag') + ',||||,'
			+ span.getAttribute('data-range') + ',||||,' + span.getAttribute('data-orig');
}

/**
 * The selection TextSelectionSupport drives: a long press selects the word at a view point, the
 * handles move its ends, and each change goes to the TextSelection bridge with the points for
 * the handles and the menu.
 */
var android = window.android || {};
android.selection = {
	caret: function (x, y) {
		var ratio = window.devicePixelRatio || 1;
		if (document.caretRangeFromPoint) return document.caretRangeFromPoint(x / ratio, y / ratio);
		var p = document.caretPositionFromPoint ? document.caretPositionFromPoint(x / ratio, y / ratio) : null;
		if (!p) return null;
		var r = document.createRange();
		r.setStart(p.offsetNode, p.offset);
		return r;
	},
	startAt: function (x, y) {
		var c = this.caret(x, y);
		var sel = window.getSelection();
		sel.removeAllRanges();
		if (c && c.startContainer.nodeType == 3) {
			var text = c.startContainer.data;
			var word = /[^\s.,;:!?"\u201c\u201d()\[\]{}]/;
			var s = c.startOffset;
			var e = s;
			while (s > 0 && word.test(text.charAt(s - 1))) s--;
			while (e < text.length && word.test(text.charAt(e))) e++;
			c.setStart(c.startContainer, s);
			c.setEnd(c.startContainer, e);
			sel.addRange(c);
		}
		this.report();
	},
	moveEnd: function (x, y, isStart) {
		var c = this.caret(x, y);
		var sel = window.getSelection();
		if (!c || !sel.rangeCount) return;
		var r = sel.getRangeAt(0).cloneRange();
		var before = r.compareBoundaryPoints(isStart ? Range.END_TO_START : Range.START_TO_START, c) < 0;
		if (isStart && !before) r.setStart(c.startContainer, c.startOffset);
		if (!isStart && before) r.setEnd(c.startContainer, c.startOffset);
		sel.removeAllRanges();
		sel.addRange(r);
		this.report();
	},
	setStartPos: function (x, y) {
		this.moveEnd(x, y, true);
	},
	setEndPos: function (x, y) {
		this.moveEnd(x, y, false);
	},
	clearSelection: function () {
		window.getSelection().removeAllRanges();
	},
	report: function () {
		var sel = window.getSelection();
		var text = sel.rangeCount ? sel.toString() : '';
		var rects = text && sel.getRangeAt(0).getClientRects ? sel.getRangeAt(0).getClientRects() : [];
		var first = rects[0] || {left: 0, top: 0, bottom: 0};
		var last = rects[rects.length - 1] || {right: 0, bottom: 0};
		var ratio = window.devicePixelRatio || 1;
		var node = sel.rangeCount ? sel.getRangeAt(0).commonAncestorContainer : null;
		while (node && !MyApp_isMark(node)) node = node.parentNode;
		var inNote = node && node.getAttribute('data-note') != '';
		window.MYHTMLOUT.checkIfNeedShowHighLightButton(node && !inNote ? '0' : '1');
		window.MYHTMLOUT.checkIfNeedShowNoteButton(inNote ? '0' : '1');
		window.TextSelection.selectionChanged(text, Math.round(first.left * ratio), Math.round(first.bottom * ratio),
				Math.round(last.right * ratio), Math.round(last.bottom * ratio), Math.round(first.top * ratio));
	}
};

/* ===== 3. Search ===== */

/** The marks of the last search, in page order, each with the words around it. */
var MyApp_SearchMatches = [];

/**
 * Marks every occurrence of keyword (any case) in a searchHighlight element, which the reader's
 * style colours, and returns how many were marked.
 */
function MyApp_HighlightAllOccurencesOfString(keyword) {
	MyApp_RemoveAllHighlights();
	MyApp_HighlightAllOccurencesOfStringForElement(document.body, keyword.toLowerCase());
	return MyApp_SearchMatches.length;
}

function MyApp_HighlightAllOccurencesOfStringForElement(element, keyword) {
	if (element.nodeType == 3) {
		var text = element.nodeValue;
		var lower = text.toLowerCase();
		var starts = [];
		for (var i = lower.indexOf(keyword); i >= 0; i = lower.indexOf(keyword, i + keyword.length)) {
			starts.push(i);
		}
		var marks = [];
		// from the last match back, so the node keeps the text before the next one
		for (var j = starts.length - 1; j >= 0; j--) {
			var match = element.splitText(starts[j]);
			match.splitText(keyword.length);
			var mark = document.createElement('searchHighlight');
			match.parentNode.replaceChild(mark, match);
			mark.appendChild(match);
			var around = text.substring(Math.max(0, starts[j] - 40), starts[j] + keyword.length + 40);
			marks.unshift({mark: mark, text: around.replace(/\s+/g, ' ').trim()});
		}
		MyApp_SearchMatches = MyApp_SearchMatches.concat(marks);
	} else if (element.nodeType == 1 && keyword && !/^(script|style|searchhighlight)$/i.test(element.nodeName)) {
		var children = Array.prototype.slice.call(element.childNodes);
		for (var k = 0; k < children.length; k++) {
			MyApp_HighlightAllOccurencesOfStringForElement(children[k], keyword);
		}
	}
}

/**
 * Takes the marks out again: each mark has the text nodes it was split from on both sides (maybe
 * empty), which join into the one text node that was there, leaving other nodes as they are.
 */
function MyApp_RemoveAllHighlights() {
	for (var i = 0; i < MyApp_SearchMatches.length; i++) {
		var mark = MyApp_SearchMatches[i].mark;
		if (mark.parentNode) {
			var before = mark.previousSibling;
			before.nodeValue += mark.textContent + mark.nextSibling.nodeValue;
			mark.parentNode.removeChild(mark.nextSibling);
			mark.parentNode.removeChild(mark);
		}
	}
	MyApp_SearchMatches = [];
}

/**
 * For SearchTextWebView, once the chapter is laid out in columns: marks keyword and reports each
 * match's left offset in the chapter (its page) and the words around it, then that the chapter
 * is done.
 */
function MyApp_ReportSearchMatches(keyword) {
	MyApp_HighlightAllOccurencesOfString(keyword);
	for (var i = 0; i < MyApp_SearchMatches.length; i++) {
		var left = MyApp_SearchMatches[i].mark.getBoundingClientRect().left + window.pageXOffset;
		window.MYHTMLOUT.foundMatch(Math.floor(left), MyApp_SearchMatches[i].text);
	}
	window.MYHTMLOUT.searchDone();
}
