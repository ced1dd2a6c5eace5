/*
 * Parses a token stream into a tree of scope nodes by recursive descent: the public parse methods
 * pull tokens through consumeToken, choose branches by peeking one token kind (cached in
 * nextKind), and open, close or clear NodeStack scopes around each construct. Where one peek is
 * not enough, a startLookahead variant runs a speculative scan (the try and scan methods) over the
 * same lazily fetched token chain without consuming anything, and saves the attempt as a
 * ChoicePoint. The binary parse methods form a ladder from parseValue down to parseUnary: each
 * level loops over its own operator kinds and descends one level for every operand. When a token
 * does not fit, createParseException builds a ParseException2 from three sources: the kind
 * consumeToken wanted, the decision points stamped in failCounts at the current tokenGen, and
 * token paths replayed from live choice points. parseWithReader and reInit reset all of this
 * state, so one instance runs one parse at a time.
 */
package parser;

import java.io.Reader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements ParserConstants and TokenImage; tokenImage, inherited through these interfaces, is
 * passed to every ParseException2 built here.
 */
public class Parser implements ParserConstants, TokenImage {
    /**
     * Set by peekKind to headToken.next as it stood before any fetch, so it is null whenever
     * peekKind had to pull the next token from tokenManager.
     */
    public Token lastNode;

    /**
     * Current token of a speculative scan. Scan methods copy it before each alternative or
     * repetition and write the copy back to backtrack; it is never used to consume input.
     */
    private Token scanPos;

    /**
     * Farthest token the current scan has reached. matchKind spends budget and fetches only when
     * scanPos stands on this token, so revisiting earlier tokens after a backtrack costs nothing.
     */
    private Token scanLimit;
    /**
     * Remaining scan budget in tokens. The startLookahead variants set it, and matchKind
     * decrements it each time the scan steps past scanLimit. When it is 0 and scanPos is at
     * scanLimit, every scan method stops and reports a match, leaving the rest of the input
     * unchecked.
     */
    private int scanDepth;
    /**
     * Array most recently produced by recordFailure or createParseException; it is only a working
     * value for building entries of expectedList.
     */
    private int[] expectedKinds;
    /**
     * Length of the token-kind path currently held in lastTokenKinds during error replay; 0 means
     * no path is pending.
     */
    private int expectedCount;

    /**
     * Receives one scope per construct. Each parse method opens its scope before parsing children,
     * closes it on success and clears it when anything is thrown.
     */
    protected NodeStack nodeStack = new NodeStack();

    public boolean lookingAhead = false;
    /**
     * One slot per decision point, with rows 0 to 33 used below. A decision point stamps its slot
     * with tokenGen when it takes an exit or error branch, so createParseException can tell which
     * points gave up at the current token. -1 marks a slot not stamped since the last reset.
     */
    private final int[] failCounts = new int[34];
    /**
     * Per-row bit sets for kinds 0 to 31. In createParseException, bit c of row r marks kind c as
     * expected when failCounts[r] equals tokenGen. Row order matches the failCounts indexes.
     */
    private final int[] failMaskLow = {
        0x5b80, 0x5b80, 0x1000, 0x5980, 0x30000, 0x30000, 0xc0000, 0xc0000,
        0x100000, 0x200000, 0x400000, 0x7800000, 0x7800000, 0xf8000000, 0xf8000000,
        0x0, 0x0, 0x0, 0x0, 0x5980, 0x5980, 0x180,
        0x0, 0x200, 0x5980, 0x0, 0x0, 0x5980, 0x80,
        0x0, 0x0, 0x4080, 0x4080, 0x180
    };
    /**
     * Companion bit sets for the upper kinds: bit c of row r marks kind 32 + c, read under the
     * same failCounts condition as the low masks.
     */
    private final int[] failMaskHigh = {
        0x241bfc10, 0x241bfc10, 0x4000000, 0x2400fc10, 0x0, 0x0, 0x0, 0x0,
        0x0, 0x0, 0x0, 0x0, 0x0,
        0x7, 0x7,
        0x18, 0x18, 0x3e0, 0x3e0,
        0x2400fc10, 0x2400e000, 0x2000e000, 0xc000, 0x10000,
        0x241afc10, 0x40000, 0x400000, 0x2400fc10, 0x4000000, 0x800000, 0x4000000,
        0x4000000, 0x4000000, 0x2400e000
    };
    /**
     * Nine chain heads, one per startLookahead variant: slot 0 for startLookahead through slot 8
     * for startLookaheadI. rescanChoices uses the slot number to pick which scan to replay.
     */
    private final ChoicePoint[] choicePoints = new ChoicePoint[9];
    /**
     * True only while rescanChoices runs; it makes matchKind record each attempted kind for the
     * error report.
     */
    private boolean rescanning = false;
    /**
     * Counts successful consumes since the last choice-point sweep. Once it passes 100,
     * consumeToken resets it and drops the saved tokens of stale choice points.
     */
    private int genCounter = 0;

    /**
     * Collects expected-kind sequences for the next ParseException2. createParseException empties
     * it first, then fills it with single kinds and replayed paths.
     */
    private Vector expectedList = new Vector<>();
    /**
     * Kind that the last failing consumeToken wanted, or -1. createParseException marks it as
     * expected once and then resets it.
     */
    private int errorKind = -1;

    /**
     * Buffer for the kind path built during replay. recordFailure ignores positions of 100 and
     * above, so paths never index past its end.
     */
    private int[] lastTokenKinds = new int[100];

    CharStream charStream;


    public TokenManager tokenManager;


    /**
     * Last consumed token. It starts as an empty Token whose next chain is filled on demand by
     * peekKind, consumeToken and matchKind, so tokens fetched during lookahead are reused when
     * parsing reaches them.
     */
    public Token headToken = new Token();

    /**
     * Cached kind of headToken.next, or -1 when unknown. peekKind fills it and consumeToken clears
     * it, so repeated peeks at one position fetch nothing new.
     */
    private int nextKind = -1;

    /**
     * Number of tokens consumed so far; it serves as the clock for failCounts stamps and
     * ChoicePoint positions.
     */
    private int tokenGen = 0;

    public Parser(Reader charSource) {
        charStream = new CharStream(charSource, 1, 1);
        tokenManager = new TokenManager(charStream);

        // -1 ensures that no row matches tokenGen 0 before its decision point has run.
        for (int i = 0; i < 34; i++) failCounts[i] = -1;
        // Every slot gets a non-null head, so pushChoice and rescanChoices can walk the chains
        // without a null check on the first node.
        for (int i = 0; i < choicePoints.length; i++) choicePoints[i] = new ChoicePoint();
    }

    /**
     * The speculative scan methods in this class return true when the tokens at scanPos do not
     * match, and false when they match or when the scan budget runs out. This one only delegates
     * to tryIdent, so false means tryIdent accepted the input.
     */
    private final boolean tryAtomTail() {
        if (tryIdent()) return true;
        return false;
    }

    /**
     * Speculative counterpart of parseLoopBody: scanCallArgs, then zero or more scanUnaryTail
     * steps. Each repetition saves scanPos first. When a repetition fails, scanPos goes back to
     * where that attempt began and the loop ends with success, so a half-matched repetition never
     * leaves scanPos in the middle.
     */
    private final boolean scanAssignTail() {
        if (scanCallArgs()) return true;
        // Once the budget is spent (scanDepth 0) and the scan sits on its farthest token, the
        // remaining elements are not checked and the match counts as successful; this check
        // follows each element throughout the scan methods.
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        while (true) {
            Token sp = scanPos;
            if (scanUnaryTail()) { scanPos = sp; return false; }
            if (scanDepth == 0 && scanPos == scanLimit) return false;
        }
    }

    private final boolean tryLiteralTail() {
        if (tryDeclHead()) return true;
        return false;
    }

    /**
     * Ordered alternatives for kinds 23 to 26, each tried from the same saved scanPos. The first
     * alternative that matches wins, and the method reports failure only when all four fail.
     */
    private final boolean scanGroupTail() {
        Token sp = scanPos;
        if (scanMulTail()) {
            scanPos = sp;
            if (scanAddTail()) {
                scanPos = sp;
                if (scanShiftTail()) {
                    scanPos = sp;
                    if (scanCompareTail()) return true;
                }
            }
        }
        return false;
    }

    /**
     * Delegates to tryChain, the identifier-with-argument-groups form; tryExpression tries it
     * before the bare identifier of tryBraceTail.
     */
    private final boolean tryDotTail() {
        if (tryChain()) return true;
        return false;
    }

    /**
     * Speculative counterpart of parseLogicalChain: scanPrimaryChain, then any number of kind 35
     * or 36 steps through scanPostfixTail.
     */
    private final boolean scanCallArgs() {
        if (scanPrimaryChain()) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        while (true) {
            Token sp = scanPos;
            if (scanPostfixTail()) { scanPos = sp; return false; }
            if (scanDepth == 0 && scanPos == scanLimit) return false;
        }
    }

    /**
     * Matches a single kind 58 token; this is the second alternative in tryExpression.
     */
    private final boolean tryBraceTail() {
        if (tryTokenMatch()) return true;
        return false;
    }

    /**
     * Mirrors the inner switch of parseLoopBody: one of kinds 27 to 34, each followed by
     * scanCallArgs. Every alternative restarts from the saved scanPos, and the method fails only
     * after all eight fail.
     */
    private final boolean scanUnaryTail() {
        Token sp = scanPos;
        if (scanIfHead()) {
            scanPos = sp;
            if (scanWhileHead()) {
                scanPos = sp;
                if (scanForHead()) {
                    scanPos = sp;
                    if (scanReturnHead()) {
                        scanPos = sp;
                        if (scanThrowHead()) {
                            scanPos = sp;
                            if (scanCatchHead()) {
                                scanPos = sp;
                                if (scanFinallyHead()) {
                                    scanPos = sp;
                                    if (scanArrayDims()) return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * First alternative of tryPrimary: the declarator shape that parseValue chooses through
     * startLookahead.
     */
    private final boolean tryAssignment() {
        if (tryBlockHead()) return true;
        return false;
    }

    /**
     * Kind 23 followed by scanAssignTail. scanAddTail, scanShiftTail and scanCompareTail do the
     * same for kinds 24, 25 and 26, mirroring the operator switch in parseExpression.
     */
    private final boolean scanMulTail() {
        if (matchKind(23)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (scanAssignTail()) return true;
        return false;
    }

    /**
     * Second alternative of tryPrimary: tryArgList, the counterpart of parseCompare.
     */
    private final boolean tryNegate() {
        if (tryArgList()) return true;
        return false;
    }

    /**
     * Kind 24 followed by scanAssignTail; one alternative of scanGroupTail.
     */
    private final boolean scanAddTail() {
        if (matchKind(24)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (scanAssignTail()) return true;
        return false;
    }

    /**
     * Matches one kind 7 token, the kind that parseIntegerLiteral consumes.
     */
    private final boolean tryStringLit() {
        if (matchKind(7)) return true;
        return false;
    }

    /**
     * Kind 25 followed by scanAssignTail; one alternative of scanGroupTail.
     */
    private final boolean scanShiftTail() {
        if (matchKind(25)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (scanAssignTail()) return true;
        return false;
    }

    /**
     * Matches kind 58 followed by one or more tryAssignTail groups. The first group is required;
     * later groups repeat until one fails, and scanPos then returns to the end of the last
     * complete group. This is the shape parseArgumentList consumes.
     */
    private final boolean tryChain() {
        if (tryTokenMatch()) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (tryAssignTail()) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        while (true) {
            Token sp = scanPos;
            if (tryAssignTail()) { scanPos = sp; return false; }
            if (scanDepth == 0 && scanPos == scanLimit) return false;
        }
    }

    /**
     * Kind 26 followed by scanAssignTail; the last alternative of scanGroupTail.
     */
    private final boolean scanCompareTail() {
        if (matchKind(26)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (scanAssignTail()) return true;
        return false;
    }

    /**
     * Second alternative after kind 57 in tryConditional. tryBreakHead matches kinds 14, 12 and 13
     * in order, the same sequence parseParenList consumes.
     */
    private final boolean tryPrefixGroup() {
        if (tryBreakHead()) return true;
        return false;
    }

    /**
     * Speculative counterpart of parseLeftAssoc: scanSwitchHead, then repeated kind 37 to 41 steps
     * through scanSyncHead.
     */
    private final boolean scanPrimaryChain() {
        if (scanSwitchHead()) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        while (true) {
            Token sp = scanPos;
            if (scanSyncHead()) { scanPos = sp; return false; }
            if (scanDepth == 0 && scanPos == scanLimit) return false;
        }
    }

    /**
     * Matches one kind 58 token; the bare-identifier alternative of tryConditional.
     */
    private final boolean tryNumberLit() {
        if (tryTokenMatch()) return true;
        return false;
    }

    /**
     * A kind 35 step or a kind 36 step, each followed by scanPrimaryChain and tried in that order
     * from the same start.
     */
    private final boolean scanPostfixTail() {
        Token sp = scanPos;
        if (scanTryHead()) {
            scanPos = sp;
            if (scanSemiHead()) return true;
        }
        return false;
    }

    /**
     * Matches one kind 7 token; the last alternative of tryConditional.
     */
    private final boolean tryOptionalTail() {
        if (tryStringLit()) return true;
        return false;
    }

    /**
     * Kind 27 followed by scanCallArgs; the first of the eight alternatives in scanUnaryTail. The
     * sibling heads for kinds 28 to 34 have the same shape.
     */
    private final boolean scanIfHead() {
        if (matchKind(27)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (scanCallArgs()) return true;
        return false;
    }

    /**
     * Argument list of the call shape: tryExprOperand, then any number of kind 54 plus
     * tryExprOperand, just as parseCall loops over parseArgumentHelper.
     */
    private final boolean tryListTail() {
        if (tryExprOperand()) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        while (true) {
            Token sp = scanPos;
            if (tryBitOp()) { scanPos = sp; return false; }
            if (scanDepth == 0 && scanPos == scanLimit) return false;
        }
    }

    /**
     * Kind 28 followed by scanCallArgs; the second alternative of scanUnaryTail.
     */
    private final boolean scanWhileHead() {
        if (matchKind(28)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (scanCallArgs()) return true;
        return false;
    }

    /**
     * Runs tryQualified from headToken with the given budget and returns true when it matched; the
     * negation is needed because scan methods return true on a mismatch. The attempt is saved in
     * choice slot 0 so rescanChoices can replay it if a parse error follows. parseValue passes
     * Integer.MAX_VALUE, so the scan is limited only by its own rules.
     */
    private final boolean startLookahead(int amount) {
        scanDepth = amount;
        scanPos = scanLimit = headToken;
        boolean result = !tryQualified();
        pushChoice(0, amount);
        return result;
    }

    /**
     * Mirrors parseDispatchHelper: kind 7, kind 8, kind 46 or 47, kind 61, then kind 45, each
     * tried from the same start.
     */
    private final boolean tryTypeSpec() {
        Token sp = scanPos;
        if (tryNewHead()) {
            scanPos = sp;
            if (tryParamHead()) {
                scanPos = sp;
                if (tryCaseHead()) {
                    scanPos = sp;
                    if (tryDefaultHead()) {
                        scanPos = sp;
                        if (tryYieldHead()) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Kind 29 followed by scanCallArgs; the third alternative of scanUnaryTail.
     */
    private final boolean scanForHead() {
        if (matchKind(29)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (scanCallArgs()) return true;
        return false;
    }

    /**
     * Same steps as startLookahead, but with tryExprTail and slot 1. tryExprTail is the
     * parseBlock-then-48 shape of parseEnclosedBlock. parseFloatLiteralHelper calls it with an
     * unlimited budget.
     */
    private final boolean startLookaheadB(int amount) {
        scanDepth = amount;
        scanPos = scanLimit = headToken;
        boolean result = !tryExprTail();
        pushChoice(1, amount);
        return result;
    }

    /**
     * Mirrors parseAccessor: kind 11, then either tryFinallyHead (the parseBlock shape) or
     * tryThrowHead (kind 12, an expression, kind 13).
     */
    private final boolean tryIdent() {
        if (matchKind(11)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        Token sp = scanPos;
        if (tryFinallyHead()) {
            scanPos = sp;
            if (tryThrowHead()) return true;
        }
        return false;
    }

    private final boolean scanReturnHead() {
        if (matchKind(30)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (scanCallArgs()) return true;
        return false;
    }

    /**
     * Uses tryCastHead (an operand followed by kind 15, the opening of parseDeclarator) and slot
     * 2. parseFloatLiteralHelper tries it only after startLookaheadB has failed.
     */
    private final boolean startLookaheadC(int amount) {
        scanDepth = amount;
        scanPos = scanLimit = headToken;
        boolean result = !tryCastHead();
        pushChoice(2, amount);
        return result;
    }

    /**
     * Matches kinds 14 and 12, then a tryExpression, then kind 13: the order in which
     * parseParenBlock consumes them.
     */
    private final boolean tryDeclHead() {
        if (matchKind(14)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (matchKind(12)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (tryExpression()) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (matchKind(13)) return true;
        return false;
    }

    private final boolean scanThrowHead() {
        if (matchKind(31)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (scanCallArgs()) return true;
        return false;
    }

    /**
     * Uses tryPostfixHead (the parseValue shape) and slot 3. parseArgumentList calls it with
     * budget 3, so only three tokens past headToken are inspected before the scan reports success.
     */
    private final boolean startLookaheadD(int amount) {
        scanDepth = amount;
        scanPos = scanLimit = headToken;
        boolean result = !tryPostfixHead();
        pushChoice(3, amount);
        return result;
    }

    /**
     * Mirrors parseDeclarator: an operand, kind 15, then tryPrimary for the value. The recursion
     * into tryPrimary lets chained declarators be scanned.
     */
    private final boolean tryBlockHead() {
        if (tryUnaryOperand()) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (matchKind(15)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (tryPrimary()) return true;
        return false;
    }

    /**
     * Kind 32 followed by scanCallArgs; one alternative of scanUnaryTail.
     */
    private final boolean scanCatchHead() {
        if (matchKind(32)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (scanCallArgs()) return true;
        return false;
    }

    /**
     * Uses tryLabelHead and slot 4. parseBlock calls it with an unlimited budget to tell an
     * argument-list start (58, 55, ...) from a lone kind 58 identifier.
     */
    private final boolean startLookaheadE(int amount) {
        scanDepth = amount;
        scanPos = scanLimit = headToken;
        boolean result = !tryLabelHead();
        pushChoice(4, amount);
        return result;
    }

    /**
     * Speculative counterpart of parseCompare: tryInnerChoice, then repeated kind 16 or 17 steps
     * through tryTernaryTail.
     */
    private final boolean tryArgList() {
        if (tryInnerChoice()) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        while (true) {
            Token sp = scanPos;
            if (tryTernaryTail()) { scanPos = sp; return false; }
            if (scanDepth == 0 && scanPos == scanLimit) return false;
        }
    }

    /**
     * Kind 33 followed by scanCallArgs; one alternative of scanUnaryTail.
     */
    private final boolean scanFinallyHead() {
        if (matchKind(33)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (scanCallArgs()) return true;
        return false;
    }

    /**
     * Uses tryLoopHead and slot 5. With budget 2 the scan checks the kind 57 token after headToken
     * and one token after that. The first matchKind moves onto the 57 and lowers scanDepth to 1;
     * the second reaches the following token and lowers it to 0; the next budget check then
     * returns success.
     */
    private final boolean startLookaheadF(int amount) {
        scanDepth = amount;
        scanPos = scanLimit = headToken;
        boolean result = !tryLoopHead();
        pushChoice(5, amount);
        return result;
    }

    /**
     * Matches kinds 14, 12 and 13 in order, the sequence parseParenList consumes.
     */
    private final boolean tryBreakHead() {
        if (matchKind(14)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (matchKind(12)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (matchKind(13)) return true;
        return false;
    }

    /**
     * An operand followed by kind 15, the part of parseDeclarator before its value. A match makes
     * parseValue take the declarator branch. tryCastHead performs the same steps.
     */
    private final boolean tryQualified() {
        if (tryUnaryOperand()) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (matchKind(15)) return true;
        return false;
    }

    /**
     * Uses tryAssertHead (the call shape of parseCall) and slot 6; parseBlock calls it with budget
     * 3.
     */
    private final boolean startLookaheadG(int amount) {
        scanDepth = amount;
        scanPos = scanLimit = headToken;
        boolean result = !tryAssertHead();
        pushChoice(6, amount);
        return result;
    }

    /**
     * Mirrors parseArgumentHelper: tryPrimary (a value), tryTypeSpec (a literal or kind 46/47),
     * then tryExpression (a block), each from the same start.
     */
    private final boolean tryExprOperand() {
        Token sp = scanPos;
        if (tryReturnHead()) {
            scanPos = sp;
            if (tryMulOperand()) {
                scanPos = sp;
                if (tryEmptyStmt()) return true;
            }
        }
        return false;
    }

    /**
     * A tryExpression followed by kind 48, the shape parseEnclosedBlock consumes.
     */
    private final boolean tryExprTail() {
        if (tryExpression()) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (matchKind(48)) return true;
        return false;
    }

    /**
     * Uses tryContinueHead, which accepts the same sequence as tryLabelHead, and slot 7.
     * parseBlock uses it after each kind 57 to decide on parseArgumentList.
     */
    private final boolean startLookaheadH(int amount) {
        scanDepth = amount;
        scanPos = scanLimit = headToken;
        boolean result = !tryContinueHead();
        pushChoice(7, amount);
        return result;
    }

    /**
     * Kind 7 alternative of tryTypeSpec.
     */
    private final boolean tryNewHead() {
        if (tryStringLit()) return true;
        return false;
    }

    /**
     * Same steps as tryQualified, kept as the separate scan of slot 2 so rescanChoices can replay
     * it by slot.
     */
    private final boolean tryCastHead() {
        if (tryUnaryOperand()) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (matchKind(15)) return true;
        return false;
    }

    /**
     * Uses tryReturnHead (the parseValue shape) and slot 8; parseArgumentHelper calls it with
     * budget 3.
     */
    private final boolean startLookaheadI(int amount) {
        scanDepth = amount;
        scanPos = scanLimit = headToken;
        boolean result = !tryReturnHead();
        pushChoice(8, amount);
        return result;
    }

    /**
     * Kind 8 alternative of tryTypeSpec, matched through tryCallSuffix.
     */
    private final boolean tryParamHead() {
        if (tryCallSuffix()) return true;
        return false;
    }

    /**
     * Wraps tryPrimary; used as the scan of slot 3 and as the first alternative inside
     * tryAssignTail.
     */
    private final boolean tryPostfixHead() {
        if (tryPrimary()) return true;
        return false;
    }

    /**
     * Kind 34 followed by scanCallArgs; the last alternative of scanUnaryTail.
     */
    private final boolean scanArrayDims() {
        if (matchKind(34)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (scanCallArgs()) return true;
        return false;
    }

    /**
     * Kind 46 or kind 47, the two kinds parseSuffix accepts.
     */
    private final boolean tryCaseHead() {
        if (tryUnaryOp()) return true;
        return false;
    }

    /**
     * Checks, in order, kind 58, kind 55, then one of tryPrimary, kind 7 or tryExpression, then
     * kind 56. This covers the identifier and the first group that parseArgumentList consumes.
     */
    private final boolean tryLabelHead() {
        if (tryTokenMatch()) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (matchKind(55)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        Token sp = scanPos;
        if (tryPrefixOp()) {
            scanPos = sp;
            if (tryIndexOp()) {
                scanPos = sp;
                if (tryCommaTail()) return true;
            }
        }
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (matchKind(56)) return true;
        return false;
    }

    /**
     * Speculative counterpart of parseUnary: kinds 36, 42, 43 or 44, each followed by a recursive
     * scanSwitchHead, or else a plain operand through tryNotOperand. The recursion handles stacked
     * prefixes one token at a time.
     */
    private final boolean scanSwitchHead() {
        Token sp = scanPos;
        if (scanUnaryMinus()) {
            scanPos = sp;
            if (scanElseHead()) {
                scanPos = sp;
                if (scanIfElse()) {
                    scanPos = sp;
                    if (scanDoHead()) {
                        scanPos = sp;
                        if (tryNotOperand()) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Kind 61 alternative of tryTypeSpec.
     */
    private final boolean tryDefaultHead() {
        if (tryStaticRef()) return true;
        return false;
    }

    /**
     * One repetition of parseBlock's loop: kind 57, then either tryChain (the argument-list form)
     * or tryConditional (a call, a parenthesised list, an identifier or a kind 7).
     */
    private final boolean tryLoopHead() {
        if (matchKind(57)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        Token sp = scanPos;
        if (tryAssignOp()) {
            scanPos = sp;
            if (tryConditional()) return true;
        }
        return false;
    }

    /**
     * One step of the parseLeftAssoc loop: kind 37, 38, 39, 40 or 41, each followed by
     * scanSwitchHead.
     */
    private final boolean scanSyncHead() {
        Token sp = scanPos;
        if (scanForEach()) {
            scanPos = sp;
            if (scanCaseLabel()) {
                scanPos = sp;
                if (scanDefaultLabel()) {
                    scanPos = sp;
                    if (scanNewlineHead()) {
                        scanPos = sp;
                        if (scanDeleteHead()) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Kind 45 alternative of tryTypeSpec.
     */
    private final boolean tryYieldHead() {
        if (tryCharLit()) return true;
        return false;
    }

    /**
     * Wraps tryAndChain as the scan of slot 6 and the first alternative of tryConditional.
     */
    private final boolean tryAssertHead() {
        if (tryAndChain()) return true;
        return false;
    }

    /**
     * Kind 35 followed by scanPrimaryChain; paired with scanSemiHead (kind 36) in scanPostfixTail.
     */
    private final boolean scanTryHead() {
        if (matchKind(35)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (scanPrimaryChain()) return true;
        return false;
    }

    /**
     * Wraps tryExpression as the first alternative after kind 11 in tryIdent.
     */
    private final boolean tryFinallyHead() {
        if (tryExpression()) return true;
        return false;
    }

    /**
     * Same checks as tryLabelHead. The middle alternatives come through tryAndOperand, tryRelTail
     * and tryBitTail, which wrap tryPrimary, kind 7 and tryExpression.
     */
    private final boolean tryContinueHead() {
        if (tryTokenMatch()) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (matchKind(55)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        Token sp = scanPos;
        if (tryAndOperand()) {
            scanPos = sp;
            if (tryRelTail()) {
                scanPos = sp;
                if (tryBitTail()) return true;
            }
        }
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (matchKind(56)) return true;
        return false;
    }

    /**
     * Kind 36 followed by scanPrimaryChain; the second alternative of scanPostfixTail.
     */
    private final boolean scanSemiHead() {
        if (matchKind(36)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (scanPrimaryChain()) return true;
        return false;
    }

    /**
     * Kind 12, a tryExpression, then kind 13: the bracketed branch of parseAccessor.
     */
    private final boolean tryThrowHead() {
        if (matchKind(12)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (tryExpression()) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (matchKind(13)) return true;
        return false;
    }

    /**
     * Wraps tryPrimary; used as the scan of slot 8 and as the first alternative of tryExprOperand.
     */
    private final boolean tryReturnHead() {
        if (tryPrimary()) return true;
        return false;
    }

    /**
     * Kind 36 followed by scanSwitchHead; the first prefix case of parseUnary.
     */
    private final boolean scanUnaryMinus() {
        if (matchKind(36)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (scanSwitchHead()) return true;
        return false;
    }

    /**
     * One group of parseArgumentList: kind 55, then tryPrimary, kind 7 or tryExpression (a value,
     * an integer or a block), then kind 56.
     */
    private final boolean tryAssignTail() {
        if (matchKind(55)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        Token sp = scanPos;
        if (tryPostfixHead()) {
            scanPos = sp;
            if (tryArrayLit()) {
                scanPos = sp;
                if (tryCaseBody()) return true;
            }
        }
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (matchKind(56)) return true;
        return false;
    }

    /**
     * Builds token-kind paths during replay and moves them into expectedList. pos is the distance
     * of the scanned token from headToken, counted from 1. A pos one past the current path extends
     * the path. Any other pos first stores a copy of the pending path, unless an equal array is
     * already stored, then cuts the path back to pos entries ending in kind. Example: calls
     * (k1,1), (k2,2), (k3,1) store [k1,k2] and leave [k3] pending.
     */
    private void recordFailure(int kind, int pos) {
        // Positions of 100 or more would index past lastTokenKinds, so they are dropped.
        if (pos >= 100) return;

        if (pos == expectedCount + 1) {
            lastTokenKinds[expectedCount++] = kind;
        } else if (expectedCount != 0) {
            // A fresh array is needed because lastTokenKinds keeps being overwritten while stored
            // paths must stay fixed.
            expectedKinds = new int[expectedCount];
            for (int i = 0; i < expectedCount; i++) {
                expectedKinds[i] = lastTokenKinds[i];
            }

            // The duplicate check compares lengths first and then elements one by one, so [5] and
            // [5,6] count as different paths.
            boolean duplicate = false;
            for (Enumeration<int[]> e = expectedList.elements(); e.hasMoreElements(); ) {
                int[] existing = e.nextElement();
                if (existing.length != expectedKinds.length) continue;
                boolean match = true;
                for (int i = 0; i < expectedKinds.length; i++) {
                    if (existing[i] != expectedKinds[i]) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                expectedList.addElement(expectedKinds);
            }

            // pos 0 is the flush-only call made by createParseException. For any other pos, the
            // path keeps pos - 1 entries and kind is appended.
            if (pos != 0) {
                lastTokenKinds[(expectedCount = pos) - 1] = kind;
            }
        }
    }
    /**
     * Kind 42 followed by scanSwitchHead; one prefix alternative of scanSwitchHead.
     */
    private final boolean scanElseHead() {
        if (matchKind(42)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (scanSwitchHead()) return true;
        return false;
    }

    /**
     * Speculative counterpart of parseConditionalTerm: tryCallChain, then repeated kind 18 or 19
     * steps through tryPostfixOp.
     */
    private final boolean tryInnerChoice() {
        if (tryCallChain()) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        while (true) {
            Token sp = scanPos;
            if (tryPostfixOp()) { scanPos = sp; return false; }
            if (scanDepth == 0 && scanPos == scanLimit) return false;
        }
    }

    /**
     * Moves headToken one token forward and returns it when its kind matches, reusing tokens
     * already chained by peeks and lookahead scans. On a mismatch, headToken is put back, the
     * wanted kind is kept in errorKind, and the ParseException2 built by createParseException is
     * thrown. Callers pass -1 to raise that error, because createParseException skips negative
     * kinds and leaves the stamped failCounts rows to describe what was expected.
     */
    private final Token consumeToken(final int kind) throws ParseException2 {
        Token oldToken = headToken;

        if (oldToken.next != null) {
            headToken = oldToken.next;
        } else {
            // Need a new token; chain it onto the existing one's next pointer
            headToken = oldToken.next = tokenManager.nextToken();
        }

        // Any cached peek referred to the old position, so it is cleared whether or not the kind
        // matches.
        nextKind = -1;

        if (headToken.kind == kind) {
            // tokenGen advances only on a successful consume, so after a failed consume the
            // failCounts stamps taken at this position still equal tokenGen.
            tokenGen++;
            // Every 101st successful consume sweeps all choice chains and drops the saved token of
            // each point whose position is already behind tokenGen, so old tokens are not held;
            // the nodes stay in place for pushChoice to reuse.
            if (++genCounter > 100) {
                genCounter = 0;
                for (int i = 0; i < choicePoints.length; i++) {
                    ChoicePoint cp = choicePoints[i];
                    while (cp != null) {
                        if (cp.position < tokenGen) cp.token = null;
                        cp = cp.next;
                    }
                }
            }
            return headToken;
        } else {
            // Restoring headToken means createParseException sees the position before the
            // offending token, the same position at which the failCounts stamps were taken.
            headToken = oldToken;
            errorKind = kind;
            throw createParseException();
        }
    }

    private final boolean scanIfElse() {
        if (matchKind(43)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (scanSwitchHead()) return true;
        return false;
    }

    /**
     * A kind 16 step or a kind 17 step, each followed by tryInnerChoice.
     */
    private final boolean tryTernaryTail() {
        Token sp = scanPos;
        if (tryArrayAccess()) {
            scanPos = sp;
            if (tryArgSuffix()) return true;
        }
        return false;
    }

    /**
     * Returns the kind of the token after headToken, fetching and linking that token when the
     * chain ends there, and caches the kind in nextKind. Callers read nextKind first and call this
     * only when it is -1, so each position is fetched at most once.
     */
    private final int peekKind() {
        Token next = lastNode = headToken.next;

        if (next == null) {
            // The next token doesn't exist yet — fetch one and chain it
            Token nextToken = headToken.next = tokenManager.nextToken();
            return nextKind = nextToken.kind;
        }

        return nextKind = next.kind;
    }

    /**
     * Kind 44 followed by scanSwitchHead; one prefix alternative of scanSwitchHead.
     */
    private final boolean scanDoHead() {
        if (matchKind(44)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (scanSwitchHead()) return true;
        return false;
    }

    /**
     * Wraps tryTypeSpec as the second alternative of tryExprOperand.
     */
    private final boolean tryMulOperand() {
        if (tryTypeSpec()) return true;
        return false;
    }

    /**
     * Replays every live choice point with its saved start token and budget while rescanning is
     * set, so each matchKind call records the kind it tried at its distance from headToken. The
     * switch maps each slot number back to the scan its startLookahead variant ran. Results are
     * ignored; only the recorded paths matter.
     */
    private void rescanChoices() {
        rescanning = true;
        for (int i = 0; i < 9; i++) {
            ChoicePoint cp = choicePoints[i];
            do {
                // Points at or behind tokenGen describe input that has already been consumed, so
                // they cannot explain the current error.
                if (cp.position > tokenGen) {
                    scanDepth = cp.argCount;
                    scanPos = scanLimit = cp.token;
                    switch (i) {
                        case 0 -> tryQualified();
                        case 1 -> tryExprTail();
                        case 2 -> tryCastHead();
                        case 3 -> tryPostfixHead();
                        case 4 -> tryLabelHead();
                        case 5 -> tryLoopHead();
                        case 6 -> tryAssertHead();
                        case 7 -> tryContinueHead();
                        case 8 -> tryReturnHead();
                    }
                }
                cp = cp.next;
            } while (cp != null);
        }
        rescanning = false;
    }

    /**
     * Wraps tryUnaryOperand; the no-prefix case of scanSwitchHead.
     */
    private final boolean tryNotOperand() {
        if (tryUnaryOperand()) return true;
        return false;
    }

    /**
     * Wraps tryExpression as the third alternative of tryExprOperand.
     */
    private final boolean tryEmptyStmt() {
        if (tryExpression()) return true;
        return false;
    }

    /**
     * Saves a lookahead attempt in slot which. It reuses the first node in the chain that is no
     * longer live, or appends a node when all are live. position = tokenGen + loc - scanDepth,
     * where loc - scanDepth is the number of new tokens the scan reached. Example: tokenGen 10,
     * budget 3, and a scan that stopped two tokens ahead (scanDepth 1) give 12, so the point stays
     * live until tokenGen reaches 12. With loc Integer.MAX_VALUE the sum wraps, but subtracting
     * scanDepth wraps it back, so int arithmetic still yields the right value.
     */
    private void pushChoice(int which, int loc) {
        ChoicePoint node = choicePoints[which];

        while (true) {
            if (node.position > tokenGen) {
                ChoicePoint child = node.next;
                if (child == null) {
                    node = node.next = new ChoicePoint();
                    break;
                }
                node = child;
            } else {
                break;
            }
        }

        node.position = tokenGen + loc - scanDepth;
        node.token = headToken;
        node.argCount = loc;
    }

    /**
     * Kind 37 followed by scanSwitchHead; the first alternative of scanSyncHead.
     */
    private final boolean scanForEach() {
        if (matchKind(37)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (scanSwitchHead()) return true;
        return false;
    }

    /**
     * Matches one kind 8 token, the kind parseFloatLiteral consumes.
     */
    private final boolean tryCallSuffix() {
        if (matchKind(8)) return true;
        return false;
    }

    /**
     * Steps the scan forward one token and returns true when that token is not of the wanted kind.
     * Only a step from scanLimit costs budget: scanDepth drops by one, the next token is fetched
     * and linked if it is absent, and scanLimit moves along with scanPos. Steps behind scanLimit
     * after a backtrack just follow next links.
     */
    private final boolean matchKind(final int kind) {
        Token current = scanPos;

        if (current == scanLimit) {
            scanDepth--;
            Token next = current.next;
            if (next == null) {
                Token created = tokenManager.nextToken();
                scanPos = current.next = created;
                scanLimit = created;
            } else {
                scanLimit = scanPos = next;
            }
        } else {
            scanPos = current.next;
        }

        // During replay, the step's distance from headToken is counted along the chain; for
        // example, it is 2 when scanPos is headToken.next.next. A token not reachable from
        // headToken leaves t null and records nothing.
        if (rescanning) {
            int idx = 0;
            Token t = headToken;
            for (; t != null && t != scanPos; t = t.next) {
                idx++;
            }
            if (t != null) recordFailure(kind, idx);
        }

        return scanPos.kind != kind;
    }

    /**
     * Kind 38 followed by scanSwitchHead; one alternative of scanSyncHead.
     */
    private final boolean scanCaseLabel() {
        if (matchKind(38)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (scanSwitchHead()) return true;
        return false;
    }

    /**
     * Kind 46 tried first, then kind 47 from the same start.
     */
    private final boolean tryUnaryOp() {
        Token sp = scanPos;
        if (tryBindOp()) {
            scanPos = sp;
            if (tryCloseParen()) return true;
        }
        return false;
    }

    /**
     * Resets all parser state for the new reader, then parses the whole input and returns the root
     * node.
     */
    public ASTNode parseWithReader(final Reader r) throws ParseException2 {
        reInit(r);
        return parseRoot();
    }

    /**
     * Kind 39 followed by scanSwitchHead; one alternative of scanSyncHead.
     */
    private final boolean scanDefaultLabel() {
        if (matchKind(39)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (scanSwitchHead()) return true;
        return false;
    }

    /**
     * Matches one kind 61 token, the kind parseQuotedLiteral consumes.
     */
    private final boolean tryStaticRef() {
        if (matchKind(61)) return true;
        return false;
    }

    /**
     * Kind 40 followed by scanSwitchHead; one alternative of scanSyncHead.
     */
    private final boolean scanNewlineHead() {
        if (matchKind(40)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (scanSwitchHead()) return true;
        return false;
    }

    /**
     * Matches one kind 45 token, the kind parseCharLiteral consumes.
     */
    private final boolean tryCharLit() {
        if (matchKind(45)) return true;
        return false;
    }

    /**
     * Kind 41 followed by scanSwitchHead; the last alternative of scanSyncHead.
     */
    private final boolean scanDeleteHead() {
        if (matchKind(41)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (scanSwitchHead()) return true;
        return false;
    }

    /**
     * Kind 7 alternative in the middle of tryAssignTail.
     */
    private final boolean tryArrayLit() {
        if (tryStringLit()) return true;
        return false;
    }

    /**
     * Mirrors parseRootHelper. It tries, each from the same start, until one matches: literal or
     * suffix kinds (tryTypeSpec), the identifier form (tryExpression), kind 12 with a value and
     * kind 13 (tryUnaryChain), kind 11 (tryAtomTail), and kind 14 (tryLiteralTail).
     */
    private final boolean tryUnaryOperand() {
        Token sp = scanPos;
        if (tryAddChain()) {
            scanPos = sp;
            if (tryMulChain()) {
                scanPos = sp;
                if (tryUnaryChain()) {
                    scanPos = sp;
                    if (tryAtomTail()) {
                        scanPos = sp;
                        if (tryLiteralTail()) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Wraps tryExpression as the last alternative in tryAssignTail.
     */
    private final boolean tryCaseBody() {
        if (tryExpression()) return true;
        return false;
    }

    /**
     * Speculative counterpart of parseBlock. It first tries tryDotTail (58 with argument groups)
     * and, failing that, a bare kind 58 from tryBraceTail. It then accepts any number of
     * tryLoopHead repetitions, each starting with kind 57; a failed repetition restores scanPos
     * and ends the loop with success.
     */
    private final boolean tryExpression() {
        Token sp = scanPos;
        if (tryDotTail()) {
            scanPos = sp;
            if (tryBraceTail()) return true;
        }
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        while (true) {
            sp = scanPos;
            if (tryLoopHead()) { scanPos = sp; return false; }
            if (scanDepth == 0 && scanPos == scanLimit) return false;
        }
    }

    /**
     * Speculative counterpart of parseFactor: tryOrChain, then repeated kind 20 steps through
     * tryOrOperand.
     */
    private final boolean tryCallChain() {
        if (tryOrChain()) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        while (true) {
            Token sp = scanPos;
            if (tryOrOperand()) { scanPos = sp; return false; }
            if (scanDepth == 0 && scanPos == scanLimit) return false;
        }
    }

    /**
     * Speculative counterpart of parseValue: the declarator shape through tryAssignment first,
     * then the parseCompare shape through tryNegate.
     */
    private final boolean tryPrimary() {
        Token sp = scanPos;
        if (tryAssignment()) {
            scanPos = sp;
            if (tryNegate()) return true;
        }
        return false;
    }

    /**
     * A kind 18 step or a kind 19 step, each followed by tryCallChain.
     */
    private final boolean tryPostfixOp() {
        Token sp = scanPos;
        if (tryEqOperand()) {
            scanPos = sp;
            if (tryRelOperand()) return true;
        }
        return false;
    }

    /**
     * Matches a single kind 58 token; shared by every scan that starts with or offers an
     * identifier.
     */
    private final boolean tryTokenMatch() {
        if (matchKind(58)) return true;
        return false;
    }

    /**
     * Kind 16 followed by tryInnerChoice.
     */
    private final boolean tryArrayAccess() {
        if (matchKind(16)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (tryInnerChoice()) return true;
        return false;
    }

    /**
     * Wraps tryPrimary as the first middle alternative of tryLabelHead.
     */
    private final boolean tryPrefixOp() {
        if (tryPrimary()) return true;
        return false;
    }

    /**
     * Kind 17 followed by tryInnerChoice.
     */
    private final boolean tryArgSuffix() {
        if (matchKind(17)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (tryInnerChoice()) return true;
        return false;
    }

    /**
     * Kind 7 alternative in the middle of tryLabelHead.
     */
    private final boolean tryIndexOp() {
        if (tryStringLit()) return true;
        return false;
    }

    /**
     * Matches one kind 46 token.
     */
    private final boolean tryBindOp() {
        if (matchKind(46)) return true;
        return false;
    }

    /**
     * Wraps tryExpression as the last middle alternative of tryLabelHead.
     */
    private final boolean tryCommaTail() {
        if (tryExpression()) return true;
        return false;
    }

    /**
     * Matches one kind 47 token.
     */
    private final boolean tryCloseParen() {
        if (matchKind(47)) return true;
        return false;
    }

    /**
     * Wraps tryChain as the first alternative after kind 57 in tryLoopHead.
     */
    private final boolean tryAssignOp() {
        if (tryChain()) return true;
        return false;
    }

    /**
     * Speculative counterpart of parseTerm: tryShiftChain, then repeated kind 21 steps through
     * tryAddOperand.
     */
    private final boolean tryOrChain() {
        if (tryShiftChain()) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        while (true) {
            Token sp = scanPos;
            if (tryAddOperand()) { scanPos = sp; return false; }
            if (scanDepth == 0 && scanPos == scanLimit) return false;
        }
    }

    /**
     * Mirrors the choice parseBlock makes after kind 57 when startLookaheadH fails: the call shape
     * first, then kinds 14 12 13, then a kind 58, then a kind 7.
     */
    private final boolean tryConditional() {
        Token sp = scanPos;
        if (tryAssertHead()) {
            scanPos = sp;
            if (tryPrefixGroup()) {
                scanPos = sp;
                if (tryNumberLit()) {
                    scanPos = sp;
                    if (tryOptionalTail()) return true;
                }
            }
        }
        return false;
    }

    /**
     * Kind 20 followed by tryOrChain.
     */
    private final boolean tryOrOperand() {
        if (matchKind(20)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (tryOrChain()) return true;
        return false;
    }

    /**
     * Mirrors parseCall: kind 58, kind 12, an optional argument list, then kind 13. When
     * tryListTail fails, scanPos goes back to just after the 12 and kind 13 is checked there,
     * matching parseCall's empty-argument branch.
     */
    private final boolean tryAndChain() {
        if (tryTokenMatch()) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (matchKind(12)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        Token sp = scanPos;
        if (tryListTail()) scanPos = sp;
        else if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (matchKind(13)) return true;
        return false;
    }

    /**
     * Kind 18 followed by tryCallChain.
     */
    private final boolean tryEqOperand() {
        if (matchKind(18)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (tryCallChain()) return true;
        return false;
    }

    /**
     * Wraps tryPrimary as the first middle alternative of tryContinueHead.
     */
    private final boolean tryAndOperand() {
        if (tryPrimary()) return true;
        return false;
    }

    /**
     * Kind 19 followed by tryCallChain.
     */
    private final boolean tryRelOperand() {
        if (matchKind(19)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (tryCallChain()) return true;
        return false;
    }

    /**
     * Kind 7 alternative in the middle of tryContinueHead.
     */
    private final boolean tryRelTail() {
        if (tryStringLit()) return true;
        return false;
    }

    /**
     * Kind 54 followed by tryExprOperand: one further argument in the call shape.
     */
    private final boolean tryBitOp() {
        if (matchKind(54)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (tryExprOperand()) return true;
        return false;
    }

    /**
     * Wraps tryExpression as the last middle alternative of tryContinueHead.
     */
    private final boolean tryBitTail() {
        if (tryExpression()) return true;
        return false;
    }

    /**
     * Speculative counterpart of parseSequence: tryMulTail, then repeated kind 22 steps through
     * tryPostChain.
     */
    private final boolean tryShiftChain() {
        if (tryMulTail()) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        while (true) {
            Token sp = scanPos;
            if (tryPostChain()) { scanPos = sp; return false; }
            if (scanDepth == 0 && scanPos == scanLimit) return false;
        }
    }

    /**
     * Wraps tryTypeSpec as the first alternative of tryUnaryOperand.
     */
    private final boolean tryAddChain() {
        if (tryTypeSpec()) return true;
        return false;
    }

    /**
     * Kind 21 followed by tryShiftChain.
     */
    private final boolean tryAddOperand() {
        if (matchKind(21)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (tryShiftChain()) return true;
        return false;
    }

    /**
     * Wraps tryExpression as the second alternative of tryUnaryOperand.
     */
    private final boolean tryMulChain() {
        if (tryExpression()) return true;
        return false;
    }

    /**
     * Speculative counterpart of parseExpression: scanAssignTail, then repeated kind 23 to 26
     * steps through scanGroupTail.
     */
    private final boolean tryMulTail() {
        if (scanAssignTail()) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        while (true) {
            Token sp = scanPos;
            if (scanGroupTail()) { scanPos = sp; return false; }
            if (scanDepth == 0 && scanPos == scanLimit) return false;
        }
    }

    /**
     * Kind 12, tryPrimary, then kind 13: the bracketed value branch of parseRootHelper.
     */
    private final boolean tryUnaryChain() {
        if (matchKind(12)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (tryPrimary()) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (matchKind(13)) return true;
        return false;
    }

    /**
     * Kind 22 followed by tryMulTail.
     */
    private final boolean tryPostChain() {
        if (matchKind(22)) return true;
        if (scanDepth == 0 && scanPos == scanLimit) return false;
        if (tryMulTail()) return true;
        return false;
    }
    /**
     * Points the existing character stream at the new reader and restarts the token chain from an
     * empty headToken. nextKind -1 forces a fresh peek. tokenGen 0 together with failCounts -1
     * keeps stale stamps from matching. New chain heads drop every saved lookahead token.
     */
    public void reInit(Reader r) {
        charStream.reInit(r, 1, 1);
        tokenManager.setCharStream(charStream);
        headToken = new Token();
        nextKind = -1;
        nodeStack.reset();
        tokenGen = 0;
        for (int i = 0; i < 34; i++) failCounts[i] = -1;
        for (int i = 0; i < choicePoints.length; i++) choicePoints[i] = new ChoicePoint();
    }
    /**
     * Parses either an argument-list form (chosen when startLookaheadE matches) or a single kind
     * 58 identifier. It then repeats kind 57 followed by another argument list, a call, an
     * identifier, an integer literal or a parenthesised list. The loop continues only while
     * startLookaheadF sees kind 57 with an acceptable token after it, so a 57 followed by anything
     * else is left unconsumed for the caller.
     */
    public final void parseBlock() throws ParseException2 {
        BlockScope scope = new BlockScope(this, 42);

        nodeStack.openScope(scope);
        boolean needClose = true;
        try {
            if (startLookaheadE(Integer.MAX_VALUE)) {
                parseArgumentList();
            } else {
                int kind = nextKind;
                if (kind == -1) {
                    kind = peekKind();
                }

                // Any kind other than 58 here stamps row 30 and raises the error before
                // parseIdentifier runs.
                if (kind != 58) {
                    failCounts[30] = tokenGen;
                    consumeToken(-1); // throws ParseException
                    throw new ParseException2();
                }
                parseIdentifier();
            }

            while (true) {
                if (!startLookaheadF(2)) {
                    break;
                }

                // startLookaheadF succeeded, and its first check was matchKind(57) with budget to
                // spare, so this token is known to be kind 57.
                consumeToken(57);

                if (startLookaheadH(Integer.MAX_VALUE)) {
                    parseArgumentList();
                } else {
                    int kind = nextKind;
                    if (kind == -1) {
                        kind = peekKind();
                    }

                    // Before choosing, the next kind must be 7, 14 or 58; any other kind stamps
                    // row 32 and raises the error.
                    if (kind != 7 && kind != 14 && kind != 58) {
                        failCounts[32] = tokenGen;
                        consumeToken(-1); // throws ParseException
                        throw new ParseException2();
                    }

                    // A call needs three tokens to recognise (58, 12 and what follows), so
                    // startLookaheadG runs before the single-token switch would send a 58 to
                    // parseIdentifier.
                    if (startLookaheadG(3)) {
                        parseCall();
                    } else {
                        int kind2 = nextKind;
                        if (kind2 == -1) {
                            kind2 = peekKind();
                        }
                        switch (kind2) {
                            case 58:
                                parseIdentifier();
                                break;
                            case 7:
                                parseIntegerLiteral();
                                break;
                            case 14:
                                parseParenList();
                                break;
                            default:
                                failCounts[31] = tokenGen;
                                consumeToken(-1); // throws ParseException
                                throw new ParseException2();
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any throwable clears this scope instead of closing it and is rethrown with its own
            // type. needClose = false keeps the finally block from closing the scope as well.
            nodeStack.clearScope(scope);
            needClose = false;
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            if (e instanceof ParseException2) throw (ParseException2) e;
            throw (Error) e;
        } finally {
            // Reached only on normal exit, so a completed block is closed exactly once.
            if (needClose) nodeStack.closeScope(scope, true);
        }
    }
    /**
     * Parses a block followed by kind 48 under its own scope; parseFloatLiteralHelper chooses it
     * when startLookaheadB matched.
     */
    public final void parseEnclosedBlock() throws ParseException2 {
        EnclosedBlockScope scope = new EnclosedBlockScope(this, 35);
        nodeStack.openScope(scope);
        boolean needClose = true;
        try {
            parseBlock();
            consumeToken(48);
        } catch (Throwable e) {
            nodeStack.clearScope(scope);
            needClose = false;
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            if (e instanceof ParseException2) throw (ParseException2) e;
            throw (Error) e;
        } finally {
            if (needClose) nodeStack.closeScope(scope, true);
        }
    }
    /**
     * Operator level for kinds 27 to 34: one parseLogicalChain, then, for each operator of those
     * kinds, a new scope around the next parseLogicalChain. Kinds 27/28, 29/30, 31/32 and 33/34
     * share a scope class in pairs. Any other kind stamps row 13 and ends the level without
     * consuming.
     */
    public final void parseLoopBody() throws ParseException2 {
        parseLogicalChain();

        while (true) {
            int kind = nextKind;
            if (kind == -1) {
                kind = peekKind();
            }

            switch (kind) {
                case 27: case 28: case 29: case 30: case 31:
                case 32: case 33: case 34: {
                    // nextKind still holds the value just peeked, since nothing was consumed in
                    // between, so no token is fetched here.
                    kind = nextKind;
                    if (kind == -1) {
                        kind = peekKind();
                    }

                    switch (kind) {
                        case 27: {
                            consumeToken(27);
                            LoopStartScope scope = new LoopStartScope(this, 15);
                            nodeStack.openScope(scope);
                            boolean needClose = true;
                            try {
                                parseLogicalChain();
                            } catch (Throwable e) {
                                nodeStack.clearScope(scope);
                                needClose = false;
                                if (e instanceof RuntimeException) throw (RuntimeException) e;
                                if (e instanceof ParseException2) throw (ParseException2) e;
                                throw (Error) e;
                            } finally {
                                // The left operand was finished before this scope opened and the
                                // right one is parsed inside it; closeScope gets 2 here, whereas
                                // the prefix forms in parseUnary pass 1.
                                if (needClose) nodeStack.closeScope(scope, 2);
                            }
                            break;
                        }

                        case 28: {
                            consumeToken(28);
                            LoopStartScope scope = new LoopStartScope(this, 15);
                            nodeStack.openScope(scope);
                            boolean needClose = true;
                            try {
                                parseLogicalChain();
                            } catch (Throwable e) {
                                nodeStack.clearScope(scope);
                                needClose = false;
                                if (e instanceof RuntimeException) throw (RuntimeException) e;
                                if (e instanceof ParseException2) throw (ParseException2) e;
                                throw (Error) e;
                            } finally {
                                if (needClose) nodeStack.closeScope(scope, 2);
                            }
                            break;
                        }

                        case 29: {
                            consumeToken(29);
                            LoopBodyScope scope = new LoopBodyScope(this, 16);
                            nodeStack.openScope(scope);
                            boolean needClose = true;
                            try {
                                parseLogicalChain();
                            } catch (Throwable e) {
                                nodeStack.clearScope(scope);
                                needClose = false;
                                if (e instanceof RuntimeException) throw (RuntimeException) e;
                                if (e instanceof ParseException2) throw (ParseException2) e;
                                throw (Error) e;
                            } finally {
                                if (needClose) nodeStack.closeScope(scope, 2);
                            }
                            break;
                        }

                        case 30: {
                            consumeToken(30);
                            LoopBodyScope scope = new LoopBodyScope(this, 16);
                            nodeStack.openScope(scope);
                            boolean needClose = true;
                            try {
                                parseLogicalChain();
                            } catch (Throwable e) {
                                nodeStack.clearScope(scope);
                                needClose = false;
                                if (e instanceof RuntimeException) throw (RuntimeException) e;
                                if (e instanceof ParseException2) throw (ParseException2) e;
                                throw (Error) e;
                            } finally {
                                if (needClose) nodeStack.closeScope(scope, 2);
                            }
                            break;
                        }

                        case 31: {
                            consumeToken(31);
                            LoopStepScope scope = new LoopStepScope(this, 17);
                            nodeStack.openScope(scope);
                            boolean needClose = true;
                            try {
                                parseLogicalChain();
                            } catch (Throwable e) {
                                nodeStack.clearScope(scope);
                                needClose = false;
                                if (e instanceof RuntimeException) throw (RuntimeException) e;
                                if (e instanceof ParseException2) throw (ParseException2) e;
                                throw (Error) e;
                            } finally {
                                if (needClose) nodeStack.closeScope(scope, 2);
                            }
                            break;
                        }

                        case 32: {
                            consumeToken(32);
                            LoopStepScope scope = new LoopStepScope(this, 17);
                            nodeStack.openScope(scope);
                            boolean needClose = true;
                            try {
                                parseLogicalChain();
                            } catch (Throwable e) {
                                nodeStack.clearScope(scope);
                                needClose = false;
                                if (e instanceof RuntimeException) throw (RuntimeException) e;
                                if (e instanceof ParseException2) throw (ParseException2) e;
                                throw (Error) e;
                            } finally {
                                if (needClose) nodeStack.closeScope(scope, 2);
                            }
                            break;
                        }

                        case 33: {
                            consumeToken(33);
                            LoopEndScope scope = new LoopEndScope(this, 18);
                            nodeStack.openScope(scope);
                            boolean needClose = true;
                            try {
                                parseLogicalChain();
                            } catch (Throwable e) {
                                nodeStack.clearScope(scope);
                                needClose = false;
                                if (e instanceof RuntimeException) throw (RuntimeException) e;
                                if (e instanceof ParseException2) throw (ParseException2) e;
                                throw (Error) e;
                            } finally {
                                if (needClose) nodeStack.closeScope(scope, 2);
                            }
                            break;
                        }

                        case 34: {
                            consumeToken(34);
                            LoopEndScope scope = new LoopEndScope(this, 18);
                            nodeStack.openScope(scope);
                            boolean needClose = true;
                            try {
                                parseLogicalChain();
                            } catch (Throwable e) {
                                nodeStack.clearScope(scope);
                                needClose = false;
                                if (e instanceof RuntimeException) throw (RuntimeException) e;
                                if (e instanceof ParseException2) throw (ParseException2) e;
                                throw (Error) e;
                            } finally {
                                if (needClose) nodeStack.closeScope(scope, 2);
                            }
                            break;
                        }

                        default: {
                            failCounts[14] = tokenGen;
                            consumeToken(-1); // throws ParseException
                            throw new ParseException2();
                        }
                    }
                    break;
                }

                default: {
                    failCounts[13] = tokenGen;
                    return;
                }
            }
        }
    }
    /**
     * Consumes kinds 14 and 12, a parseBlock, then kind 13, all inside ParenBlockScope.
     */
    public final void parseParenBlock() throws ParseException2 {
        ParenBlockScope scope = new ParenBlockScope(this, 3);
        nodeStack.openScope(scope);
        boolean needClose = true;
        try {
            consumeToken(14);
            consumeToken(12);
            parseBlock();
            consumeToken(13);
        } catch (Throwable e) {
            nodeStack.clearScope(scope);
            needClose = false;
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            if (e instanceof ParseException2) throw (ParseException2) e;
            throw (Error) e;
        } finally {
            if (needClose) nodeStack.closeScope(scope, true);
        }
    }
    /**
     * Consumes kinds 14, 12 and 13 with nothing between them; parseBlock reaches it after kind 57.
     */
    public final void parseParenList() throws ParseException2 {
        ParenListScope scope = new ParenListScope(this, 41);
        nodeStack.openScope(scope);
        try {
            consumeToken(14);
            consumeToken(12);
            consumeToken(13);
        } finally {
            nodeStack.closeScope(scope, true);
        }
    }
    /**
     * Parses one statement-like item. Kind 9 opens a statement block, and a lone kind 48 is
     * consumed by itself. Otherwise two unlimited lookaheads pick the enclosed-block and keyword
     * forms, kinds 49, 51 and 52 pick their own constructs, and any value-starting kind becomes a
     * value followed by 48.
     */
    public final void parseFloatLiteralHelper() throws ParseException2 {
        int kind = nextKind;
        if (kind == -1) {
            kind = peekKind();
        }

        switch (kind) {
            case 9:
                parseBlockStatement();
                return;

            case 48:
                consumeToken(48);
                return;

            default:
                break;
        }

        // Stamped before the lookaheads so that row 23's kinds join the error report if everything
        // below fails at this token.
        failCounts[23] = tokenGen;

        // Tried before the kind switch, so input that fits a block followed by 48 goes to
        // parseEnclosedBlock even when its first kind, such as 58, also appears in the last case
        // list.
        if (startLookaheadB(Integer.MAX_VALUE)) {
            parseEnclosedBlock();
            return;
        }

        // Reached only when the enclosed-block shape did not match. An operand followed by kind 15
        // is handed to parseKeywordToken.
        if (startLookaheadC(Integer.MAX_VALUE)) {
            parseKeywordToken();
            return;
        }

        kind = nextKind;
        if (kind == -1) {
            kind = peekKind();
        }

        switch (kind) {
            case 49:
                parseIfElse();
                return;

            case 51:
                parseAssignScope();
                return;

            case 52:
                parseTernaryIf();
                return;

            // Kinds that can start a value: parseArrayLiteral parses one value and then requires
            // kind 48.
            case 58:
            case 61:
            case 7:
            case 8:
            case 11:
            case 12:
            case 14:
            case 36:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
                parseArrayLiteral();
                return;

            default:
                failCounts[24] = tokenGen;
                consumeToken(-1); // throws ParseException
                throw new ParseException2();
        }
    }
    /**
     * Parses a declarator followed by kind 48 under KeywordTokenScope.
     */
    public final void parseKeywordToken() throws ParseException2 {
        KeywordTokenScope scope = new KeywordTokenScope(this, 34);
        nodeStack.openScope(scope);
        boolean needClose = true;
        try {
            parseDeclarator();
            consumeToken(48);
        } catch (Throwable e) {
            nodeStack.clearScope(scope);
            needClose = false;
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            if (e instanceof ParseException2) throw (ParseException2) e;
            throw (Error) e;
        } finally {
            if (needClose) nodeStack.closeScope(scope, true);
        }
    }
    /**
     * Leaf for kind 61. The scope is closed before the value is set, and needClose = false keeps
     * finally from closing it again; if consumeToken throws, finally closes it instead.
     */
    public final void parseQuotedLiteral() throws ParseException2 {
        QuotedLiteralScope scope = new QuotedLiteralScope(this, 32);
        nodeStack.openScope(scope);
        boolean needClose = true;

        try {
            // The image must have at least two characters: on a four-character image, substring(1,
            // 3) keeps characters 1 and 2.
            Token t = consumeToken(61);
            nodeStack.closeScope(scope, true);
            needClose = false;

            // Strip quotes and assign to node
            scope.value = t.image.substring(1, t.image.length() - 1);
        } finally {
            if (needClose) {
                nodeStack.closeScope(scope, true);
            }
        }
    }
    /**
     * Prefix level. Kinds 36, 42, 43 and 44 are consumed and wrap a recursive parseUnary, so
     * stacked prefixes nest with the rightmost innermost; 43 and 44 share PrefixScope. Every other
     * accepted kind goes straight to parseRootHelper.
     */
    public final void parseUnary() throws ParseException2 {
        int kind = nextKind;
        if (kind == -1) {
            kind = peekKind();
        }

        switch (kind) {
            case 36: {
                consumeToken(36);
                UnaryScope scope = new UnaryScope(this, 24);
                nodeStack.openScope(scope);
                boolean needClose = true;

                try {
                    parseUnary();
                } catch (Throwable e) {
                    nodeStack.clearScope(scope);
                    needClose = false;
                    if (e instanceof RuntimeException) throw (RuntimeException) e;
                    if (e instanceof ParseException2) throw (ParseException2) e;
                    throw (Error) e;
                } finally {
                    // Passes 1 because only the single operand parsed inside this scope follows
                    // the prefix, whereas the binary levels pass 2.
                    if (needClose) nodeStack.closeScope(scope, 1);
                }
                return;
            }

            case 42: {
                consumeToken(42);
                NegateScope scope = new NegateScope(this, 25);
                nodeStack.openScope(scope);
                boolean needClose = true;

                try {
                    parseUnary();
                } catch (Throwable e) {
                    nodeStack.clearScope(scope);
                    needClose = false;
                    if (e instanceof RuntimeException) throw (RuntimeException) e;
                    if (e instanceof ParseException2) throw (ParseException2) e;
                    throw (Error) e;
                } finally {
                    if (needClose) nodeStack.closeScope(scope, 1);
                }
                return;
            }

            case 43: {
                consumeToken(43);
                PrefixScope scope = new PrefixScope(this, 26);
                nodeStack.openScope(scope);
                boolean needClose = true;

                try {
                    parseUnary();
                } catch (Throwable e) {
                    nodeStack.clearScope(scope);
                    needClose = false;
                    if (e instanceof RuntimeException) throw (RuntimeException) e;
                    if (e instanceof ParseException2) throw (ParseException2) e;
                    throw (Error) e;
                } finally {
                    if (needClose) nodeStack.closeScope(scope, 1);
                }
                return;
            }

            case 44: {
                consumeToken(44);
                PrefixScope scope = new PrefixScope(this, 26);
                nodeStack.openScope(scope);
                boolean needClose = true;

                try {
                    parseUnary();
                } catch (Throwable e) {
                    nodeStack.clearScope(scope);
                    needClose = false;
                    if (e instanceof RuntimeException) throw (RuntimeException) e;
                    if (e instanceof ParseException2) throw (ParseException2) e;
                    throw (Error) e;
                } finally {
                    if (needClose) nodeStack.closeScope(scope, 1);
                }
                return;
            }

            case 45:
            case 46:
            case 47:
                parseRootHelper();
                return;

            // Case order inside a switch does not affect matching, so the kinds listed after
            // default still reach parseRootHelper; only kinds absent from every case stamp row 19
            // and fail.
            default: {
                failCounts[19] = tokenGen;
                consumeToken(-1); // throws ParseException
                throw new ParseException2();
            }

            case 7:
            case 8:
            case 11:
            case 12:
            case 14:
            case 58:
            case 61:
                parseRootHelper();
                return;
        }
    }
    /**
     * Consumes kinds 51 and 12, a value, then kind 13, followed by one statement through
     * parseFloatLiteralHelper, all inside AssignScope.
     */
    public final void parseAssignScope() throws ParseException2 {
        AssignScope scope = new AssignScope(this, 37);
        nodeStack.openScope(scope);
        boolean needClose = true;
        try {
            consumeToken(51);
            consumeToken(12);
            parseValue();
            consumeToken(13);
            parseFloatLiteralHelper();
        } catch (Throwable e) {
            nodeStack.clearScope(scope);
            needClose = false;
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            if (e instanceof ParseException2) throw (ParseException2) e;
            throw (Error) e;
        } finally {
            if (needClose) nodeStack.closeScope(scope, true);
        }
    }
    /**
     * Builds the error for the current position. It marks the wanted kind and every kind from rows
     * stamped at this tokenGen, stores each as a one-element path, then replays live choice points
     * to add multi-token paths. The pending path is flushed, and everything is copied into an
     * int[][] for ParseException2.
     */
    public final ParseException2 createParseException() {
        expectedList.removeAllElements();

        // The slots cover kinds 0 to 61.
        boolean[] expected = new boolean[62];

        for (int i = 0; i < 62; i++) expected[i] = false;
        // A negative errorKind, as left by consumeToken(-1), adds nothing here.
        if (errorKind >= 0) {
            expected[errorKind] = true;
            errorKind = -1;
        }

        // Only rows stamped at the current tokenGen gave up at this token. For such a row, bit 5
        // of its low mask marks kind 5 and bit 2 of its high mask marks kind 34.
        for (int row = 0; row < 34; row++) {
            if (failCounts[row] == tokenGen) {
                for (int col = 0; col < 32; col++) {
                    int bit = 1 << col;
                    if ((failMaskLow[row] & bit) != 0) expected[col] = true;
                    if ((failMaskHigh[row] & bit) != 0) expected[32 + col] = true;
                }
            }
        }

        // Each expected kind becomes a one-element path in expectedList, in ascending kind order.
        for (int kind = 0; kind < 62; kind++) {
            if (expected[kind]) {
                int[] arr = {kind};
                expectedKinds = arr;
                expectedList.addElement(arr);
            }
        }

        // The path buffer starts empty so that replayed paths are not joined onto older ones.
        expectedCount = 0;
        rescanChoices();
        recordFailure(0, 0); // sentinel call that flushes pending expected set

        int[][] result = new int[expectedList.size()][];
        for (int i = 0; i < expectedList.size(); i++) {
            result[i] = (int[]) expectedList.elementAt(i);
        }

        // headToken is the last successfully consumed token, because consumeToken restores it
        // before calling here.
        return new ParseException2(headToken, result, tokenImage);
    }
    /**
     * Operator level for kinds 35 and 36 over parseLeftAssoc. Kind 36 builds LogicalOrScope and
     * kind 35 LogicalAndScope around the next operand. Any other kind stamps row 15 and returns
     * without consuming.
     */
    public final void parseLogicalChain() throws ParseException2 {
        parseLeftAssoc();

        while (true) {
            int kind = nextKind;
            if (kind == -1) {
                kind = peekKind();
            }

            if (kind != 35 && kind != 36) {
                failCounts[15] = tokenGen;
                return;
            }

            kind = nextKind;
            if (kind == -1) {
                kind = peekKind();
            }

            switch (kind) {
                case 36: {
                    consumeToken(36);
                    LogicalOrScope scope = new LogicalOrScope(this, 20);
                    nodeStack.openScope(scope);
                    boolean needClose = true;
                    try {
                        parseLeftAssoc();
                    } catch (Throwable e) {
                        nodeStack.clearScope(scope);
                        needClose = false;
                        if (e instanceof RuntimeException) throw (RuntimeException) e;
                        if (e instanceof ParseException2) throw (ParseException2) e;
                        throw (Error) e;
                    } finally {
                        if (needClose) nodeStack.closeScope(scope, 2);
                    }
                    break;
                }

                case 35: {
                    consumeToken(35);
                    LogicalAndScope scope = new LogicalAndScope(this, 19);
                    nodeStack.openScope(scope);
                    boolean needClose = true;
                    try {
                        parseLeftAssoc();
                    } catch (Throwable e) {
                        nodeStack.clearScope(scope);
                        needClose = false;
                        if (e instanceof RuntimeException) throw (RuntimeException) e;
                        if (e instanceof ParseException2) throw (ParseException2) e;
                        throw (Error) e;
                    } finally {
                        if (needClose) nodeStack.closeScope(scope, 2);
                    }
                    break;
                }

                default: {
                    failCounts[16] = tokenGen;
                    consumeToken(-1); // throws ParseException
                    throw new ParseException2();
                }
            }
        }
    }
    /**
     * Operator level for kind 22 over parseExpression. For a 22 b 22 c, the second SequenceScope
     * opens only after the scope for a 22 b has closed. Any other kind stamps row 10 and returns.
     */
    public final void parseSequence() throws ParseException2 {
        parseExpression();

        while (true) {
            int kind = nextKind;
            if (kind == -1) {
                kind = peekKind();
            }

            switch (kind) {
                case 22:
                    break; // fall through to body

                default:
                    failCounts[10] = tokenGen;
                    return;
            }

            consumeToken(22);
            SequenceScope scope = new SequenceScope(this, 12);
            nodeStack.openScope(scope);
            boolean needClose = true;

            try {
                parseExpression();
            } catch (Throwable e) {
                nodeStack.clearScope(scope);
                needClose = false;
                if (e instanceof RuntimeException) throw (RuntimeException) e;
                if (e instanceof ParseException2) throw (ParseException2) e;
                throw (Error) e;
            } finally {
                if (needClose) nodeStack.closeScope(scope, 2);
            }
        }
    }
    /**
     * Parses an identifier, then one or more groups: kind 55; a value (when startLookaheadD
     * matches within three tokens), a block for kind 58 or an integer for kind 7; then kind 56.
     * The loop repeats only while the next kind is 55. At least one group is required because 55
     * is consumed before the first check.
     */
    public final void parseArgumentList() throws ParseException2 {
        ArgumentListScope scope = new ArgumentListScope(this, 40);
        nodeStack.openScope(scope);
        boolean needClose = true;

        try {
            parseIdentifier();

            while (true) {
                consumeToken(55);

                if (startLookaheadD(3)) {
                    parseValue();
                } else {
                    int kind = nextKind;
                    if (kind == -1) {
                        kind = peekKind();
                    }

                    switch (kind) {
                        case 58:
                            parseBlock();
                            break;
                        case 7:
                            parseIntegerLiteral();
                            break;
                        default:
                            failCounts[28] = tokenGen;
                            consumeToken(-1); // throws ParseException
                            throw new ParseException2();
                    }
                }

                consumeToken(56);

                int kind = nextKind;
                if (kind == -1) {
                    kind = peekKind();
                }

                if (kind != 55) {
                    break;
                }
            }
            // Stamped on normal exit, so row 29 is reported if the token after the last group
            // turns out to be wrong.
            failCounts[29] = tokenGen;
        } catch (Throwable e) {
            nodeStack.clearScope(scope);
            needClose = false;
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            if (e instanceof ParseException2) throw (ParseException2) e;
            throw (Error) e;
        } finally {
            if (needClose) nodeStack.closeScope(scope, true);
        }
    }
    /**
     * A parseRootHelper operand, kind 15, then a parseValue, inside a DateUtil scope closed with
     * 2. parseValue can choose this method again, so chains of kind 15 nest to the right.
     */
    public final void parseDeclarator() throws ParseException2 {
        DateUtil scope = new DateUtil(this, 6);
        nodeStack.openScope(scope);
        boolean needClose = true;

        try {
            parseRootHelper();
            consumeToken(15);
            parseValue();
        } catch (Throwable e) {
            nodeStack.clearScope(scope);
            needClose = false;
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            if (e instanceof ParseException2) throw (ParseException2) e;
            throw (Error) e;
        } finally {
            if (needClose) nodeStack.closeScope(scope, 2);
        }
    }
    /**
     * Consumes kind 9, then parses statements for as long as the next kind can start one (the same
     * list parseRoot uses), then requires kind 10.
     */
    public final void parseBlockStatement() throws ParseException2 {
        BlockStatementScope scope = new BlockStatementScope(this, 1);
        nodeStack.openScope(scope);
        boolean needClose = true;

        try {
            consumeToken(9);

            while (true) {
                int kind = nextKind;
                if (kind == -1) {
                    kind = peekKind();
                }

                switch (kind) {
                    case 7:
                    case 8:
                    case 9:
                    case 11:
                    case 12:
                    case 14:
                    case 36:
                    case 42:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 51:
                    case 52:
                    case 58:
                    case 61:
                        // Statement-starting tokens — keep looping
                        parseFloatLiteralHelper();
                        break;

                    default:
                        // Done collecting statements
                        failCounts[1] = tokenGen;
                        // Any kind outside the list must be kind 10; otherwise consumeToken raises
                        // the error with row 1 included.
                        consumeToken(10);
                        return;
                }
            }
        } catch (Throwable e) {
            nodeStack.clearScope(scope);
            needClose = false;
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            if (e instanceof ParseException2) throw (ParseException2) e;
            throw (Error) e;
        } finally {
            if (needClose) nodeStack.closeScope(scope, true);
        }
    }
    /**
     * Kinds 46 and 47 each become a leaf node (IncrementScope or DecrementScope) with no children;
     * any other kind stamps row 22 and fails.
     */
    public final void parseSuffix() throws ParseException2 {
        int kind = nextKind;
        if (kind == -1) {
            kind = peekKind();
        }

        switch (kind) {
            case 46: {
                IncrementScope scope = new IncrementScope(this, 28);
                nodeStack.openScope(scope);

                try {
                    consumeToken(46);
                } finally {
                    nodeStack.closeScope(scope, true);
                }
                return;
            }

            case 47: {
                DecrementScope scope = new DecrementScope(this, 29);
                nodeStack.openScope(scope);

                try {
                    consumeToken(47);
                } finally {
                    nodeStack.closeScope(scope, true);
                }
                return;
            }

            default: {
                failCounts[22] = tokenGen;
                consumeToken(-1); // throws ParseException
                throw new ParseException2();
            }
        }
    }
    /**
     * Operator level for kinds 18 and 19 over parseFactor; both build ConditionalTermScope. Any
     * other kind stamps row 6 and returns.
     */
    public final void parseConditionalTerm() throws ParseException2 {
        parseFactor();

        while (true) {
            int kind = nextKind;
            if (kind == -1) {
                kind = peekKind();
            }

            if (kind != 18 && kind != 19) {
                failCounts[6] = tokenGen;
                return;
            }

            kind = nextKind;
            if (kind == -1) {
                kind = peekKind();
            }

            switch (kind) {
                case 19: {
                    consumeToken(19);
                    ConditionalTermScope scope = new ConditionalTermScope(this, 9);
                    nodeStack.openScope(scope);
                    boolean needClose = true;
                    try {
                        parseFactor();
                    } catch (Throwable e) {
                        nodeStack.clearScope(scope);
                        needClose = false;
                        if (e instanceof RuntimeException) throw (RuntimeException) e;
                        if (e instanceof ParseException2) throw (ParseException2) e;
                        throw (Error) e;
                    } finally {
                        if (needClose) nodeStack.closeScope(scope, 2);
                    }
                    break;
                }

                case 18: {
                    consumeToken(18);
                    ConditionalTermScope scope = new ConditionalTermScope(this, 9);
                    nodeStack.openScope(scope);
                    boolean needClose = true;
                    try {
                        parseFactor();
                    } catch (Throwable e) {
                        nodeStack.clearScope(scope);
                        needClose = false;
                        if (e instanceof RuntimeException) throw (RuntimeException) e;
                        if (e instanceof ParseException2) throw (ParseException2) e;
                        throw (Error) e;
                    } finally {
                        if (needClose) nodeStack.closeScope(scope, 2);
                    }
                    break;
                }

                default: {
                    failCounts[7] = tokenGen;
                    consumeToken(-1); // throws ParseException
                    throw new ParseException2();
                }
            }
        }
    }
    /**
     * Operator level for kinds 16 and 17 over parseConditionalTerm; both build CompareScope. Any
     * other kind stamps row 4 and returns.
     */
    public final void parseCompare() throws ParseException2 {
        parseConditionalTerm();

        while (true) {
            int kind = nextKind;
            if (kind == -1) {
                kind = peekKind();
            }

            if (kind != 16 && kind != 17) {
                failCounts[4] = tokenGen;
                return;
            }

            kind = nextKind;
            if (kind == -1) {
                kind = peekKind();
            }

            switch (kind) {
                case 16: {
                    consumeToken(16);
                    CompareScope scope = new CompareScope(this, 8);
                    nodeStack.openScope(scope);
                    boolean needClose = true;
                    try {
                        parseConditionalTerm();
                    } catch (Throwable e) {
                        nodeStack.clearScope(scope);
                        needClose = false;
                        if (e instanceof RuntimeException) throw (RuntimeException) e;
                        if (e instanceof ParseException2) throw (ParseException2) e;
                        throw (Error) e;
                    } finally {
                        if (needClose) nodeStack.closeScope(scope, 2);
                    }
                    break;
                }

                case 17: {
                    consumeToken(17);
                    CompareScope scope = new CompareScope(this, 8);
                    nodeStack.openScope(scope);
                    boolean needClose = true;
                    try {
                        parseConditionalTerm();
                    } catch (Throwable e) {
                        nodeStack.clearScope(scope);
                        needClose = false;
                        if (e instanceof RuntimeException) throw (RuntimeException) e;
                        if (e instanceof ParseException2) throw (ParseException2) e;
                        throw (Error) e;
                    } finally {
                        if (needClose) nodeStack.closeScope(scope, 2);
                    }
                    break;
                }

                default: {
                    failCounts[5] = tokenGen;
                    consumeToken(-1); // throws ParseException
                    throw new ParseException2();
                }
            }
        }
    }
    /**
     * Consumes kind 11, then either a bracketed block (kind 12, a block, kind 13) or a bare block
     * beginning with kind 58; any other kind stamps row 2.
     */
    public final void parseAccessor() throws ParseException2 {
        AccessorScope scope = new AccessorScope(this, 2);
        nodeStack.openScope(scope);
        boolean needClose = true;

        try {
            consumeToken(11);

            int kind = nextKind;
            if (kind == -1) {
                kind = peekKind();
            }

            switch (kind) {
                case 12: {
                    consumeToken(12);
                    parseBlock();
                    consumeToken(13);
                    break;
                }

                case 58: {
                    parseBlock();
                    break;
                }

                default: {
                    failCounts[2] = tokenGen;
                    consumeToken(-1); // throws ParseException
                    throw new ParseException2();
                }
            }
        } catch (Throwable e) {
            nodeStack.clearScope(scope);
            needClose = false;
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            if (e instanceof ParseException2) throw (ParseException2) e;
            throw (Error) e;
        } finally {
            if (needClose) nodeStack.closeScope(scope, true);
        }
    }
    /**
     * Operator level for kinds 23 to 26 over parseLoopBody. Kinds 23 and 24 build ExprAssignScope,
     * and kinds 25 and 26 build ExprCondScope. Any other kind stamps row 11 and returns.
     */
    public final void parseExpression() throws ParseException2 {
        parseLoopBody();

        while (true) {
            int kind = nextKind;
            if (kind == -1) {
                kind = peekKind();
            }

            switch (kind) {
                case 23: case 24: case 25: case 26: {
                    kind = nextKind;
                    if (kind == -1) {
                        kind = peekKind();
                    }

                    switch (kind) {
                        case 25: {
                            consumeToken(25);
                            ExprCondScope scope = new ExprCondScope(this, 14);
                            nodeStack.openScope(scope);
                            boolean needClose = true;
                            try {
                                parseLoopBody();
                            } catch (Throwable e) {
                                nodeStack.clearScope(scope);
                                needClose = false;
                                if (e instanceof RuntimeException) throw (RuntimeException) e;
                                if (e instanceof ParseException2) throw (ParseException2) e;
                                throw (Error) e;
                            } finally {
                                if (needClose) nodeStack.closeScope(scope, 2);
                            }
                            break;
                        }

                        case 23: {
                            consumeToken(23);
                            ExprAssignScope scope = new ExprAssignScope(this, 13);
                            nodeStack.openScope(scope);
                            boolean needClose = true;
                            try {
                                parseLoopBody();
                            } catch (Throwable e) {
                                nodeStack.clearScope(scope);
                                needClose = false;
                                if (e instanceof RuntimeException) throw (RuntimeException) e;
                                if (e instanceof ParseException2) throw (ParseException2) e;
                                throw (Error) e;
                            } finally {
                                if (needClose) nodeStack.closeScope(scope, 2);
                            }
                            break;
                        }

                        case 24: {
                            consumeToken(24);
                            ExprAssignScope scope = new ExprAssignScope(this, 13);
                            nodeStack.openScope(scope);
                            boolean needClose = true;
                            try {
                                parseLoopBody();
                            } catch (Throwable e) {
                                nodeStack.clearScope(scope);
                                needClose = false;
                                if (e instanceof RuntimeException) throw (RuntimeException) e;
                                if (e instanceof ParseException2) throw (ParseException2) e;
                                throw (Error) e;
                            } finally {
                                if (needClose) nodeStack.closeScope(scope, 2);
                            }
                            break;
                        }

                        case 26: {
                            consumeToken(26);
                            ExprCondScope scope = new ExprCondScope(this, 14);
                            nodeStack.openScope(scope);
                            boolean needClose = true;
                            try {
                                parseLoopBody();
                            } catch (Throwable e) {
                                nodeStack.clearScope(scope);
                                needClose = false;
                                if (e instanceof RuntimeException) throw (RuntimeException) e;
                                if (e instanceof ParseException2) throw (ParseException2) e;
                                throw (Error) e;
                            } finally {
                                if (needClose) nodeStack.closeScope(scope, 2);
                            }
                            break;
                        }

                        default: {
                            failCounts[12] = tokenGen;
                            consumeToken(-1); // throws ParseException
                            throw new ParseException2();
                        }
                    }
                    break;
                }

                default: {
                    failCounts[11] = tokenGen;
                    return;
                }
            }
        }
    }
    /**
     * Operator level for kind 21 over parseSequence, building TermScope. Any other kind stamps row
     * 9 and returns.
     */
    public final void parseTerm() throws ParseException2 {
        parseSequence();

        while (true) {
            int kind = nextKind;
            if (kind == -1) {
                kind = peekKind();
            }

            switch (kind) {
                case 21:
                    break; // fall through to body

                default:
                    failCounts[9] = tokenGen;
                    return;
            }

            consumeToken(21);
            TermScope scope = new TermScope(this, 11);
            nodeStack.openScope(scope);
            boolean needClose = true;

            try {
                parseSequence();
            } catch (Throwable e) {
                nodeStack.clearScope(scope);
                needClose = false;
                if (e instanceof RuntimeException) throw (RuntimeException) e;
                if (e instanceof ParseException2) throw (ParseException2) e;
                throw (Error) e;
            } finally {
                if (needClose) nodeStack.closeScope(scope, 2);
            }
        }
    }
    /**
     * Top of the operator ladder. startLookahead with no budget limit checks for an operand
     * followed by kind 15; on a match, the value is parsed as a declarator. Otherwise it must
     * start with one of the listed kinds and is parsed by parseCompare, which descends through
     * every binary level down to parseUnary.
     */
    public final void parseValue() throws ParseException2 {
        ValueScope scope = new ValueScope(this, 5);
        nodeStack.openScope(scope);
        boolean needClose = true;

        try {
            if (startLookahead(Integer.MAX_VALUE)) {
                parseDeclarator();
            } else {
                int kind = nextKind;
                if (kind == -1) {
                    kind = peekKind();
                }
                switch (kind) {
                    case 7: case 8: case 11: case 12: case 14: case 36:
                    case 42: case 43: case 44: case 45: case 46: case 47:
                    case 58: case 61:
                        parseCompare();
                        break;
                    default:
                        failCounts[3] = tokenGen;
                        consumeToken(-1); // throws ParseException
                        throw new ParseException2();
                }
            }
        } catch (Throwable e) {
            nodeStack.clearScope(scope);
            needClose = false;
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            if (e instanceof ParseException2) throw (ParseException2) e;
            throw (Error) e;
        } finally {
            if (needClose) nodeStack.closeScope(scope, true);
        }
    }
    /**
     * Parses a value followed by kind 48 under ArrayLiteralScope.
     */
    public final void parseArrayLiteral() throws ParseException2 {
        ArrayLiteralScope scope = new ArrayLiteralScope(this, 33);
        nodeStack.openScope(scope);
        boolean needClose = true;

        try {
            parseValue();
            consumeToken(48);
        } catch (Throwable e) {
            nodeStack.clearScope(scope);
            needClose = false;
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            if (e instanceof ParseException2) throw (ParseException2) e;
            throw (Error) e;
        } finally {
            if (needClose) nodeStack.closeScope(scope, true);
        }
    }
    /**
     * Entry point for a whole input: it parses items while the next kind can start one, then
     * requires kind 0 and returns the closed root node.
     */
    public final ASTNode parseRoot() throws ParseException2 {
        RootScope root = new RootScope(this, 0);
        nodeStack.openScope(root);
        boolean needClose = true;

        try {
            while (true) {
                int kind = nextKind;
                if (kind == -1) {
                    kind = peekKind();
                }

                switch (kind) {
                    case 7:
                    case 8:
                    case 9:
                    case 11:
                    case 12:
                    case 14:
                    case 36:
                    case 42:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 51:
                    case 52:
                    case 58:
                    case 61:
                        parseFloatLiteralHelper();
                        break;

                    default:
                        // End of input: the root node is complete
                        failCounts[0] = tokenGen;
                        // Any kind outside the list must be kind 0 here; any other kind raises
                        // ParseException2 with row 0 stamped.
                        consumeToken(0);
                        // The root is closed here and returned directly; needClose = false stops
                        // finally from closing it a second time.
                        nodeStack.closeScope(root, true);
                        needClose = false;
                        return root;
                }
            }
        } catch (Throwable e) {
            nodeStack.clearScope(root);
            needClose = false;
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            if (e instanceof ParseException2) throw (ParseException2) e;
            throw (Error) e;
        } finally {
            if (needClose) nodeStack.closeScope(root, true);
        }
    }
    /**
     * Leaf for kind 8, whose image is converted with Float.valueOf after the node is closed, so a
     * NumberFormatException from an unparsable image propagates with the node already closed.
     */
    public final void parseFloatLiteral() throws ParseException2 {
        FloatLiteralScope scope = new FloatLiteralScope(this, 31);
        nodeStack.openScope(scope);
        boolean needClose = true;

        try {
            Token t = consumeToken(8);
            nodeStack.closeScope(scope, true);
            needClose = false;
            scope.value = Float.valueOf(t.image);
        } finally {
            if (needClose) {
                nodeStack.closeScope(scope, true);
            }
        }
    }
    /**
     * Consumes kind 52, kind 12, a block, kind 53, a second block and kind 13, then one statement,
     * all inside TernaryScope.
     */
    public final void parseTernaryIf() throws ParseException2 {
        TernaryScope scope = new TernaryScope(this, 38);
        nodeStack.openScope(scope);
        boolean needClose = true;

        try {
            consumeToken(52);
            consumeToken(12);
            parseBlock();
            consumeToken(53);
            parseBlock();
            consumeToken(13);
            parseFloatLiteralHelper();
        } catch (Throwable e) {
            nodeStack.clearScope(scope);
            needClose = false;
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            if (e instanceof ParseException2) throw (ParseException2) e;
            throw (Error) e;
        } finally {
            if (needClose) nodeStack.closeScope(scope, true);
        }
    }
    /**
     * Leaf for kind 58, storing the token image unchanged as the node value.
     */
    public final void parseIdentifier() throws ParseException2 {
        IdentifierScope scope = new IdentifierScope(this, 4);
        nodeStack.openScope(scope);
        boolean needClose = true;

        try {
            Token t = consumeToken(58);
            nodeStack.closeScope(scope, true);
            needClose = false;
            scope.value = t.image;
        } finally {
            if (needClose) {
                nodeStack.closeScope(scope, true);
            }
        }
    }
    /**
     * Consumes kind 49, kind 12, a value and kind 13, then a statement, then an optional kind 50
     * with a second statement. Because the first statement is parsed before the 50 check, a nested
     * parseIfElse inside it takes a following 50 first, so each 50 binds to the innermost open 49.
     */
    public final void parseIfElse() throws ParseException2 {
        IfElseScope scope = new IfElseScope(this, 36);
        nodeStack.openScope(scope);
        boolean needClose = true;

        try {
            consumeToken(49);
            consumeToken(12);
            parseValue();
            consumeToken(13);
            parseFloatLiteralHelper();

            int kind = nextKind;
            if (kind == -1) {
                kind = peekKind();
            }

            if (kind != 50) {
                // With no kind 50, row 25 is stamped and the construct ends after one statement.
                failCounts[25] = tokenGen;
            } else {
                consumeToken(50);
                parseFloatLiteralHelper();
            }
        } catch (Throwable e) {
            nodeStack.clearScope(scope);
            needClose = false;
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            if (e instanceof ParseException2) throw (ParseException2) e;
            throw (Error) e;
        } finally {
            if (needClose) nodeStack.closeScope(scope, true);
        }
    }
    /**
     * Operator level for kind 20 over parseTerm, building FactorScope. Any other kind stamps row 8
     * and returns.
     */
    public final void parseFactor() throws ParseException2 {
        parseTerm();

        while (true) {
            int kind = nextKind;
            if (kind == -1) {
                kind = peekKind();
            }

            switch (kind) {
                case 20:
                    break; // fall through to body

                default:
                    failCounts[8] = tokenGen;
                    return;
            }

            consumeToken(20);
            FactorScope scope = new FactorScope(this, 10);
            nodeStack.openScope(scope);
            boolean needClose = true;

            try {
                parseTerm();
            } catch (Throwable e) {
                nodeStack.clearScope(scope);
                needClose = false;
                if (e instanceof RuntimeException) throw (RuntimeException) e;
                if (e instanceof ParseException2) throw (ParseException2) e;
                throw (Error) e;
            } finally {
                if (needClose) nodeStack.closeScope(scope, 2);
            }
        }
    }
    /**
     * Leaf for kind 7. Integer.valueOf runs after the node is closed, so an image beyond int
     * range, such as 2147483648, throws NumberFormatException with the node already closed.
     */
    public final void parseIntegerLiteral() throws ParseException2 {
        IntegerLiteralScope scope = new IntegerLiteralScope(this, 30);
        nodeStack.openScope(scope);
        boolean needClose = true;

        try {
            Token t = consumeToken(7);
            nodeStack.closeScope(scope, true);
            needClose = false;
            scope.value = Integer.valueOf(t.image);
        } finally {
            if (needClose) {
                nodeStack.closeScope(scope, true);
            }
        }
    }
    /**
     * Operand dispatcher: kind 11 to parseAccessor, kind 12 to a bracketed value, kind 14 to
     * parseParenBlock, kind 58 to parseBlock, and literal or suffix kinds to parseDispatchHelper;
     * anything else stamps row 20.
     */
    public final void parseRootHelper() throws ParseException2 {
        int kind = nextKind;
        if (kind == -1) {
            kind = peekKind();
        }

        switch (kind) {
            case 11:
                parseAccessor();
                return;

            case 12:
                consumeToken(12);
                parseValue();
                consumeToken(13);
                return;

            case 14:
                parseParenBlock();
                return;

            case 58:
                parseBlock();
                return;

            case 7:
            case 8:
            case 45:
            case 46:
            case 47:
            case 61:
                parseDispatchHelper();
                return;

            default:
                failCounts[20] = tokenGen;
                consumeToken(-1); // throws ParseException
                throw new ParseException2();
        }
    }
    /**
     * Sends each literal kind to its leaf parser: 7 integer, 8 float, 46/47 suffix, 45 char, 61
     * quoted; anything else stamps row 21.
     */
    public final void parseDispatchHelper() throws ParseException2 {
        int kind = nextKind;
        if (kind == -1) {
            kind = peekKind();
        }

        switch (kind) {
            case 7:
                parseIntegerLiteral();
                return;

            case 8:
                parseFloatLiteral();
                return;

            case 46:
            case 47:
                parseSuffix();
                return;

            case 45:
                parseCharLiteral();
                return;

            case 61:
                parseQuotedLiteral();
                return;

            default:
                failCounts[21] = tokenGen;
                consumeToken(-1); // throws ParseException
                throw new ParseException2();
        }
    }
    /**
     * Parses an identifier and kind 12, then optional arguments separated by kind 54, then kind
     * 13, all inside CallScope.
     */
    public final void parseCall() throws ParseException2 {
        CallScope scope = new CallScope(this, 39);
        nodeStack.openScope(scope);
        boolean needClose = true;

        try {
            parseIdentifier();
            consumeToken(12);

            int kind = nextKind;
            if (kind == -1) {
                kind = peekKind();
            }

            switch (kind) {
                case 7: case 8: case 11: case 12: case 14: case 36:
                case 42: case 43: case 44: case 45: case 46: case 47:
                case 58: case 61:
                    // Comma-separated arguments
                    parseArgumentHelper();
                    while (true) {
                        int next = nextKind;
                        if (next == -1) {
                            next = peekKind();
                        }
                        // Arguments continue only while a 54 follows; row 26 is stamped when the
                        // list ends.
                        if (next != 54) {
                            failCounts[26] = tokenGen;
                            break;
                        }
                        consumeToken(54);
                        parseArgumentHelper();
                    }
                    break;

                default:
                    // An empty argument list stamps row 27 and goes straight to the closing kind
                    // 13.
                    failCounts[27] = tokenGen;
                    break;
            }

            consumeToken(13);
        } catch (Throwable e) {
            nodeStack.clearScope(scope);
            needClose = false;
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            if (e instanceof ParseException2) throw (ParseException2) e;
            throw (Error) e;
        } finally {
            if (needClose) nodeStack.closeScope(scope, true);
        }
    }
    /**
     * Operator level for kinds 37 to 41 over parseUnary: 37 builds MultiplyScope, 38 and 39
     * DivideScope, and 40 and 41 ModuloScope. Any other kind stamps row 17 and returns.
     */
    public final void parseLeftAssoc() throws ParseException2 {
        parseUnary();

        while (true) {
            int kind = nextKind;
            if (kind == -1) {
                kind = peekKind();
            }

            switch (kind) {
                case 37: case 38: case 39: case 40: case 41: {
                    kind = nextKind;
                    if (kind == -1) {
                        kind = peekKind();
                    }

                    switch (kind) {
                        case 37: {
                            consumeToken(37);
                            MultiplyScope scope = new MultiplyScope(this, 21);
                            nodeStack.openScope(scope);
                            boolean needClose = true;
                            try {
                                parseUnary();
                            } catch (Throwable e) {
                                nodeStack.clearScope(scope);
                                needClose = false;
                                if (e instanceof RuntimeException) throw (RuntimeException) e;
                                if (e instanceof ParseException2) throw (ParseException2) e;
                                throw (Error) e;
                            } finally {
                                if (needClose) nodeStack.closeScope(scope, 2);
                            }
                            break;
                        }

                        case 38: {
                            consumeToken(38);
                            DivideScope scope = new DivideScope(this, 22);
                            nodeStack.openScope(scope);
                            boolean needClose = true;
                            try {
                                parseUnary();
                            } catch (Throwable e) {
                                nodeStack.clearScope(scope);
                                needClose = false;
                                if (e instanceof RuntimeException) throw (RuntimeException) e;
                                if (e instanceof ParseException2) throw (ParseException2) e;
                                throw (Error) e;
                            } finally {
                                if (needClose) nodeStack.closeScope(scope, 2);
                            }
                            break;
                        }

                        case 39: {
                            consumeToken(39);
                            DivideScope scope = new DivideScope(this, 22);
                            nodeStack.openScope(scope);
                            boolean needClose = true;
                            try {
                                parseUnary();
                            } catch (Throwable e) {
                                nodeStack.clearScope(scope);
                                needClose = false;
                                if (e instanceof RuntimeException) throw (RuntimeException) e;
                                if (e instanceof ParseException2) throw (ParseException2) e;
                                throw (Error) e;
                            } finally {
                                if (needClose) nodeStack.closeScope(scope, 2);
                            }
                            break;
                        }

                        case 40: {
                            consumeToken(40);
                            ModuloScope scope = new ModuloScope(this, 23);
                            nodeStack.openScope(scope);
                            boolean needClose = true;
                            try {
                                parseUnary();
                            } catch (Throwable e) {
                                nodeStack.clearScope(scope);
                                needClose = false;
                                if (e instanceof RuntimeException) throw (RuntimeException) e;
                                if (e instanceof ParseException2) throw (ParseException2) e;
                                throw (Error) e;
                            } finally {
                                if (needClose) nodeStack.closeScope(scope, 2);
                            }
                            break;
                        }

                        case 41: {
                            consumeToken(41);
                            ModuloScope scope = new ModuloScope(this, 23);
                            nodeStack.openScope(scope);
                            boolean needClose = true;
                            try {
                                parseUnary();
                            } catch (Throwable e) {
                                nodeStack.clearScope(scope);
                                needClose = false;
                                if (e instanceof RuntimeException) throw (RuntimeException) e;
                                if (e instanceof ParseException2) throw (ParseException2) e;
                                throw (Error) e;
                            } finally {
                                if (needClose) nodeStack.closeScope(scope, 2);
                            }
                            break;
                        }

                        default: {
                            failCounts[18] = tokenGen;
                            consumeToken(-1); // throws ParseException
                            throw new ParseException2();
                        }
                    }
                    break;
                }

                default: {
                    failCounts[17] = tokenGen;
                    return;
                }
            }
        }
    }
    /**
     * Leaf for kind 45; unlike the other literal leaves, it stores no value.
     */
    public final void parseCharLiteral() throws ParseException2 {
        CharLiteralScope scope = new CharLiteralScope(this, 27);
        nodeStack.openScope(scope);
        try {
            consumeToken(45);
        } finally {
            nodeStack.closeScope(scope, true);
        }
    }
    /**
     * Parses one call argument. A value is chosen when startLookaheadI matches within three
     * tokens; otherwise literal kinds go to parseDispatchHelper and kind 58 goes to parseBlock.
     * Any other kind stamps row 33.
     */
    public final void parseArgumentHelper() throws ParseException2 {
        if (startLookaheadI(3)) {
            parseValue();
            return;
        }

        int kind = nextKind;
        if (kind == -1) {
            kind = peekKind();
        }

        switch (kind) {
            case 7:
            case 8:
            case 45:
            case 46:
            case 47:
            case 61:
                parseDispatchHelper();
                return;

            case 58:
                parseBlock();
                return;

            default: {
                failCounts[33] = tokenGen;
                consumeToken(-1); // throws ParseException
                throw new ParseException2();
            }
        }
    }
    /**
     * Stores a saved backtracking position for a specific choice type.
     */
    static final class ChoicePoint {
        /**
         * tokenGen value up to which the scan reached; the point is live while this exceeds
         * tokenGen.
         */
        int position;
        /**
         * Budget the scan started with, restored as scanDepth when rescanChoices replays it.
         */
        int argCount;
        /**
         * headToken at the time of the scan, used as the replay start; the consumeToken sweep sets
         * it to null once the point is stale.
         */
        Token token;
        /**
         * Next saved attempt in the same slot's chain, or null at the end.
         */
        ChoicePoint next;
    }
}
