/*
 * Holds the field names of the explainer scene format, each paired with a plain-text description,
 * as two fixed maps: one for a whole scene and one for a single step. Both maps are built once,
 * when the object is first used, with linkedMapOf, so iterating them yields fields in the order
 * they are written here. The two getters are the only way out, and each returns its map typed as a
 * read-only Map. The limits written in the descriptions (seven phases, 24-character packet labels,
 * two to five knob values) are text only, since nothing in this object checks any value against
 * them.
 */
package app.scene.tools

/** Field names of the explainer scene format, each mapped to a description of what it holds. */
object ExplainerSchema {

    // Top-level fields of a scene, in the order they are described.
    private val sceneFields = linkedMapOf(
        "title" to "short title",
        "summary" to "one sentence: what this shows",
        "blocks" to "[{id, label, kind, detail, tone?, source?: {file, startLine, endLine}, path?, logo?}]: label is a short name read on the floor (2 to 4 words); detail holds the code's own name and what it does; logo a well-known technology's mark, a simple-icons slug (postgresql, redis, apachekafka, stripe, docker), drawn on the block; image a picture the app already keeps (an /api/ address), shown in the block's card",
        "links" to "[{from, to, label?, id?, expected?, tone?, claim?}]: what can travel; named from>to unless it has an id; label a verb; expected a path likely but not seen (drawn faint); tone a colour for its line; claim \"call\" when the arrow says code of the one block calls code of the other, both cited: it is checked against the index, and one the index does not have is drawn dashed. Leave claim out for an arrow that is not a call (data moving, what comes next)",
        "steps" to "the story, in order (below)",
        "notes" to "what the scene leaves out or cannot show",
        "pins" to "[{block, text, title?, id, image?}]: a note on a block, opened by the reader: why it is done this way, what is easy to miss; image a picture the app already keeps (an /api/ address, such as a board's picture), never one from elsewhere",
        "zones" to "[{id, label, blocks, tone?}]: a plate under blocks that belong together (a module, a process, a layer)",
        "phases" to "[{name, verb?, does?, tone?, source?: {file, startLine, endLine}}]: the stages of what is explained, in order (a function's parts, a workflow's steps), seven at most; a step says which it is in by its phase, and once phases are named every step's phase must be one of them; verb one word (check, call, return), does one short line, source the lines the stage is",
        "view" to "floor (blocks on the isometric floor, the words beside them; the default) or relay (the phases as a rail, the blocks as a graph that grows, the code and a log, in up to forty short beats)",
        "pages" to "[{id, title, goal}]: explainer pages a step may show in place of the floor, for what the floor cannot draw (a guessing game, data in motion, a toy to play with); written by the explainer agent with explain_page, never by hand",
    )

    // Fields of a single step, in the order they are described.
    private val stepFields = linkedMapOf(
        "title" to "one idea, named",
        "short" to "a word or two for the timeline",
        "phase" to "Setup, Problem, Idea, Fix, Trade-off, Failure or Recap",
        "body" to "one or two short lines the picture cannot say; **bold** the phrase that matters",
        "add" to "blocks brought on stage (they stay)",
        "remove" to "blocks taken off stage",
        "stage" to "every block on stage, in order, said outright in place of add and remove; rarely needed",
        "focus" to "what the step is about (lit); left out, what it added",
        "flows" to "[\"from>to\" or {link, reverse?, dots?, kind?, carry?, both?, back?, backKind?, wait?}]: dots along links; kind request|write|heavy|error|dropped; carry a packet label (24 characters at most); both a round trip, back what comes back; wait a fraction of a trip, to sequence",
        "tags" to "[{block, text, icon?, meter?}]: a pill over a block (yes · no, ×12, 40%); icon a drawn icon name or an emoji",
        "alerts" to "[block]: blocks in trouble",
        "metrics" to "[{label, value, tone?, icon?}]: numbers that matter now; only from evidence",
        "panel" to "{title, rows: [{label, value, mark?}]}: a card kept in view",
        "callout" to "{kind: insight|warn|next, text}: the one thing to remember",
        "counters" to "[{block, label, value, from?}]: a number counting as dots arrive",
        "gates" to "[{block, open}]: a check; dots bounce off a shut one",
        "ghosts" to "[block]: drawn faint: what was, or would be",
        "linePeeks" to "ordered source citations for individual messages in a grouped call exchange, one per body row; null where the message has no source",
        "peek" to "{block, startLine?, endLine?}: the lines this step is about, lit in the block's card",
        "play" to "asks the reader: {kind: predict, prompt, answer: block on stage, why, hints?}; {kind: pick, prompt, ways: [{label, steps: [1 to 3 steps]}]}; {kind: break, prompt, why?, ways: [{block: a block on stage the reader takes down, label?, steps: [1 to 3 steps: its failure, with alerts and dropped or error flows]}]} (1 to 4 blocks); {kind: knob, prompt, label: what it turns (Users), why?, variants: [{value: 1k, metrics?, tags?, alerts?, flows?, counters?, gates?, callout?}]} (2 to 5 values, each added to the step's own state; the numbers are simulated and the page says so, so a knob is the one place numbers need no evidence)",
        "log" to "{subject, outcome?, mark?}: the step's line in a relay's log: subject what happened as the code writes it, outcome how it ends (returns Money, may throw CardDeclined), mark plain|ok|warn|error",
        "page" to "the id of an explainer page the step shows in place of the floor, the reader playing with it; its words stay beside it",
    )

    /**
     * Returns the same eleven-entry scene map on every call rather than a copy, typed as read-only
     * Map so callers see no mutating methods. Its order runs from title to pages. The steps entry
     * only says "the story, in order (below)" and leaves the detail to the step map, so any
     * listing that prints both maps should put the step fields after these for that pointer to
     * read correctly.
     */
    fun getSceneFields(): Map<String, String> = sceneFields

    /**
     * Returns the same twenty-two-entry step map on every call, in the order written above, from
     * title to page. Several entries only make sense next to the scene map. The phase entry lists
     * seven default names, but the scene's phases entry says that once a scene names its own
     * phases, every step's phase must be one of those. Likewise block, link and page ids in
     * entries such as focus, flows and page refer to ids declared in the scene's blocks, links and
     * pages.
     */
    fun getStepFields(): Map<String, String> = stepFields
}
