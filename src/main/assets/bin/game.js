// The game's entry: asks the app to sign in; the app answers with loginSuccess(data).
function loginSuccess(data) {
    document.title = 'passport ' + data.toGameInfo.passport;
}
NativeOcClass.action('login', '');
