// Tests of the page script's range functions (src/main/assets/js/epubreader.js) under jsdom.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const SCRIPT = fs.readFileSync(path.join(__dirname, '../../src/main/assets/js/epubreader.js'), 'utf8');
const PAGE = '<html><head><title>c</title></head><body><p>The quick brown fox jumps over the lazy dog.</p>'
	+ '<p>Second <em>para</em>graph here.</p></body></html>';

function page() {
	const dom = new JSDOM(PAGE, { runScripts: 'outside-only' });
	const w = dom.window;
	w.calls = [];
	w.MYHTMLOUT = new Proxy({}, { get: (o, name) => (...args) => w.calls.push([name, ...args]) });
	w.TextSelection = { selectionChanged: (...args) => w.calls.push(['selectionChanged', ...args]) };
	w.eval(SCRIPT);
	return w;
}

// Selects characters [from, to) of the text node at xpath, as the user's selection would.
function select(w, xpath, from, to) {
	const node = w.MyApp_nodeAt(xpath);
	const r = w.document.createRange();
	r.setStart(node, from);
	r.setEnd(node, to);
	w.getSelection().removeAllRanges();
	w.getSelection().addRange(r);
}

const marks = (w) => Array.from(w.document.querySelectorAll('span[data-tag]'))
	.map((s) => [s.getAttribute('data-range'), s.textContent, s.style.backgroundColor, s.getAttribute('data-note')]);
const P1 = '/html[1]/body[1]/p[1]/text()';

test('a highlight wraps the selection and returns its range; the getters describe it', () => {
	const w = page();
	select(w, P1 + '[1]', 4, 9);
	const range = w.MyApp_HighlightSelectedString(false, 'rgba(255,239,0,1.0)');
	assert.strictEqual(range, P1 + '[1],4,' + P1 + '[1],9');
	assert.strictEqual(w.MyApp_getSelectedWord(), 'quick');
	assert.strictEqual(w.MyApp_getOriginalSpanCountInRange(), 0);
	assert.strictEqual(w.MyApp_getOriginalChildNodesXpathInRange(), P1 + '[1]');
	assert.strictEqual(w.MyApp_getAddedSpanCountBetweenRange2(), 1);
	w.MyApp_ChangeNewAddedHighlightWithColor('rgba(134,190,255,1.0)');
	w.MyApp_SaveNewAddedHighlightWithColor('rgba(134,190,255,1.0)');
	assert.deepStrictEqual(marks(w), [[range, 'quick', 'rgb(134, 190, 255)', '']]);
	assert.strictEqual(w.getSelection().rangeCount, 0);
});

test('stored ranges are applied again in any order, and deleting one restores the text', () => {
	const w = page();
	select(w, P1 + '[1]', 4, 9);
	const first = w.MyApp_HighlightSelectedString(false, 'red');
	select(w, P1 + '[2]', 7, 15); // "fox jump" in the text after "quick"
	const second = w.MyApp_HighlightSelectedString(false, 'blue');
	select(w, '/html[1]/body[1]/p[2]/em[1]/text()[1]', 0, 4);
	const third = w.MyApp_HighlightSelectedString(false, 'green');
	assert.strictEqual(second, P1 + '[2],7,' + P1 + '[2],15');
	const live = marks(w);

	const again = page();
	for (const [r, colour] of [[second, 'blue'], [third, 'green'], [first, 'red']]) {
		const [sx, so, ex, eo] = r.split(',');
		again.MyApp_HighlightAllSelectedString(sx, so, ex, eo, colour, '');
	}
	assert.deepStrictEqual(marks(again).map((m) => m.slice(0, 2)), live.map((m) => m.slice(0, 2)));
	assert.deepStrictEqual(marks(again).map((m) => m[1]), ['quick', 'fox jump', 'para']);

	const tag = again.document.querySelector('span[data-range="' + first + '"]').getAttribute('data-tag');
	again.MyApp_DeleteNoteHighlight(tag);
	assert.deepStrictEqual(marks(again).map((m) => m[1]), ['fox jump', 'para']);
	assert.strictEqual(again.MyApp_nodeAt(P1 + '[1]').data, 'The quick brown ');
});

test('a selection over a highlight reports and merges it; a cancelled note puts the body back', () => {
	const w = page();
	select(w, P1 + '[1]', 4, 9);
	const old = w.MyApp_HighlightSelectedString(false, 'red');
	w.MyApp_SaveNewAddedHighlightWithColor('red');
	const before = w.document.body.innerHTML;
	w.MyApp_GetHTMLBody();
	const r = w.document.createRange(); // from "The " into the highlight
	r.setStart(w.MyApp_nodeAt(P1 + '[1]'), 0);
	r.setEnd(w.document.querySelector('span[data-tag]').firstChild, 2);
	w.getSelection().removeAllRanges();
	w.getSelection().addRange(r);
	const range = w.MyApp_HighlightSelectedString(true, 'rgba(255,0,0,0.3)');
	assert.deepStrictEqual(w.calls.filter((c) => c[0] == 'getRepeatedHighlightOrNote'), [['getRepeatedHighlightOrNote', '', old, 0, '', 0]]);
	assert.strictEqual(range, P1 + '[1],0,' + P1 + '[1],9');
	assert.deepStrictEqual(marks(w).map((m) => m[1]), ['The quick']);
	w.MyApp_ReplaceHTMLBodyWithString();
	assert.strictEqual(w.document.body.innerHTML, before);
});

test('notes are saved, underlined, reported on a tap and deleted', () => {
	const w = page();
	select(w, P1 + '[1]', 10, 15);
	const range = w.MyApp_HighlightSelectedString(true, 'rgba(255,0,0,0.3)');
	w.MyApp_SaveNoteHighlight(encodeURIComponent('a, b;;;;;c'), '');
	const span = w.document.querySelector('span[data-tag]');
	const tag = span.getAttribute('data-tag');
	w.showUnderLineForNoteArea(tag);
	assert.strictEqual(span.style.textDecoration, 'underline');
	w.clearUnderLineForNoteArea(tag);
	assert.strictEqual(span.style.textDecoration, '');

	w.document.elementFromPoint = () => span;
	const hit = w.GetLinkAtPoint(30, 40).split(';;;;;');
	assert.deepStrictEqual(hit, ['highlightOrNote', encodeURIComponent('a, b;;;;;c') + ',||||,' + tag + ',||||,' + range + ',||||,0', '30', '40']);
	w.MyApp_SaveNoteHighlight('BLANK_Commands_CXF', tag);
	assert.strictEqual(w.GetLinkAtPoint(1, 2).split(';;;;;')[1].split(',||||,')[0], 'BLANK_Commands_CXF');

	w.MyApp_DeleteNoteHighlight(tag);
	assert.deepStrictEqual(marks(w), []);
	assert.strictEqual(w.document.body.innerHTML, new JSDOM(PAGE).window.document.body.innerHTML);
});

test('a tapped highlight reports note "null"; the selection reports its text and buttons', () => {
	const w = page();
	select(w, P1 + '[1]', 4, 9);
	w.android.selection.report();
	assert.deepStrictEqual(w.calls.map((c) => c.slice(0, 2)), [['checkIfNeedShowHighLightButton', '1'],
		['checkIfNeedShowNoteButton', '1'], ['selectionChanged', 'quick']]);
	const range = w.MyApp_HighlightSelectedString(false, 'red');
	const span = w.document.querySelector('span[data-tag]');
	w.document.elementFromPoint = () => span;
	assert.strictEqual(w.GetLinkAtPoint(5, 6).split(';;;;;')[1].split(',||||,')[0], 'null');
	// BookDataManager moves a stored range: the spans take the new one
	w.MyApp_getOriginalSelectedSpans(range);
	w.MyApp_resetNewRangeStringForSpan(P1 + '[2],4,' + P1 + '[2],9');
	assert.strictEqual(span.getAttribute('data-range'), P1 + '[2],4,' + P1 + '[2],9');
});
