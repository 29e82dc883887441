// Page side of RichEditor: the app calls RE.* and hears back through window.RichEditor.
var RE = {};
RE.editor = document.getElementById('editor');
RE.debug = location.search.indexOf('mode=prod') < 0;
RE.fonts = [null, 'Roboto, sans-serif', '"Roboto Slab", serif', '"Times New Roman", serif', 'cursive',
    'fantasy', 'Arial, sans-serif', 'Coda, sans-serif', '"Droid Serif", serif', 'Marmelad, sans-serif',
    '"Nova Square", sans-serif', 'Oswald, sans-serif', '"Product Sans", sans-serif'];

RE.app = function (name, arg) {
    if (RE.debug) console.log('RichEditor.' + name + '(' + (arg === undefined ? '' : arg) + ')');
    if (window.RichEditor) {
        if (arg === undefined) window.RichEditor[name](); else window.RichEditor[name](arg);
    }
};

RE.focus = function () { RE.editor.focus(); };
RE.gotoBookmark = function (y) { window.scrollTo(0, y); };
RE.saveNote = function () { RE.app('saveNote', RE.editor.innerHTML); };
RE.syncContentToApp = function () { RE.app('syncContentToApp', RE.editor.innerHTML); };
RE.syncBookmarkToApp = function () { RE.app('syncBookmarkToApp', Math.round(window.scrollY)); };
RE.setEditMode = function () { RE.editor.contentEditable = 'true'; };
RE.setReadMode = function () { RE.editor.contentEditable = 'false'; };
// The app URL-encodes the HTML, which writes spaces as '+'.
RE.setHtml = function (s) { RE.editor.innerHTML = decodeURIComponent(s.replace(/\+/g, ' ')); };
RE.setFont = function (n) { RE.editor.style.fontFamily = RE.fonts[n] || ''; };
RE.setFontSize = function (px) { RE.editor.style.fontSize = px + 'px'; };
RE.setBackgroundImage = function (css) { document.body.style.backgroundImage = css; };

RE.blockTag = function () {
    var node = window.getSelection().anchorNode;
    while (node && node !== RE.editor) {
        if (node.nodeType === 1 && /^H[1-6]$|^P$|^DIV$/.test(node.nodeName)) return node.nodeName.toLowerCase();
        node = node.parentNode;
    }
    return '';
};

RE.setState = function (cmd) {
    RE.editor.focus();
    if (cmd === 'Checkbox') document.execCommand('insertHTML', false, '<input type="checkbox">&nbsp;');
    else if (cmd === 'Newline') document.execCommand('insertHTML', false, '<br>');
    else document.execCommand(cmd, false, null);
    RE.syncState();
};

RE.setStateWithVal = function (cmd, val) {
    RE.editor.focus();
    // A heading applied again where it is already active turns the block back into a paragraph.
    if (cmd === 'FormatBlock' && RE.blockTag() === val) val = 'p';
    if (cmd === 'HiliteColor' && !document.queryCommandSupported('HiliteColor')) cmd = 'BackColor';
    document.execCommand(cmd, false, val);
    RE.syncState();
};

RE.syncState = function () {
    var state = {};
    ['Bold', 'Italic', 'Underline', 'Strikethrough', 'InsertUnorderedList', 'InsertOrderedList',
        'JustifyCenter', 'JustifyLeft', 'JustifyRight', 'Superscript', 'Subscript'].forEach(function (c) {
        try { state[c] = document.queryCommandState(c); } catch (e) { state[c] = false; }
    });
    var tag = RE.blockTag();
    ['h1', 'h2', 'h3', 'h4'].forEach(function (h) { state[h] = tag === h; });
    RE.app('syncStateToApp', JSON.stringify(state));
};

['keydown', 'touchstart', 'mousedown', 'input'].forEach(function (type) {
    document.addEventListener(type, function () { RE.app('recordInteraction'); }, true);
});
document.addEventListener('selectionchange', function () {
    if (RE.editor.contentEditable === 'true') RE.syncState();
});
RE.editor.addEventListener('click', function (e) {
    var link = e.target.closest ? e.target.closest('a') : null;
    if (link && RE.editor.contentEditable !== 'true') {
        e.preventDefault();
        RE.app('syncUrlClickedToApp', link.href);
    }
});
