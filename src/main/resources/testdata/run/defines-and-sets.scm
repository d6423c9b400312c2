(define x 1)
x
(set! x (+ x 10))
x
(define (add-to-x n) (set! x (+ x n)) x)
(add-to-x 5)
x
